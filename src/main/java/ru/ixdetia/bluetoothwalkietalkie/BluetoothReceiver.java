/*
 * Forwards each received broadcast to BluetoothService by retargeting the same intent, so the
 * action and extras arrive intact.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(intent.setClass(context, BluetoothService.class));
	}
	
}
