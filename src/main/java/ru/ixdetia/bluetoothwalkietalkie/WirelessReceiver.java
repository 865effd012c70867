/*
 * Forwards every broadcast it receives to WirelessService by retargeting the same intent, so its
 * action and extras are kept.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WirelessReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(intent.setClass(context, WirelessService.class));
	}
}
