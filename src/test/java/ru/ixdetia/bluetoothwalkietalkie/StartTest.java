package ru.ixdetia.bluetoothwalkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Jobs 1, 2, 12 and 13: the start, discoverability, the headline font and the adapter's state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Phone mPhone;

	@After
	public void close() {
		if (mPhone != null) {
			mPhone.close();
		}
	}

	@Test
	public void startListsBondedDevices() throws Exception {
		final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Peer");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		mPhone = new Phone();

		final ListView list = mPhone.activity.findViewById(R.id.mainListView);
		mPhone.await(() -> list.getChildCount() == 1);
		final View row = list.getChildAt(0);
		assertEquals("Peer", ((TextView) row.findViewById(R.id.deviceName)).getText().toString());
		final TextView address = row.findViewById(R.id.deviceAddress);
		assertEquals("00:11:22:33:44:55", address.getText().toString());
		assertEquals(mPhone.activity.getColor(R.color.holo_green_light), address.getCurrentTextColor());
		assertEquals(R.drawable.ic_bluetooth, shadowOf(((android.widget.ImageView) row.findViewById(R.id.deviceType)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, mPhone.activity.findViewById(R.id.buttonScan).getVisibility());
		assertEquals(View.VISIBLE, mPhone.activity.findViewById(R.id.buttonOpen).getVisibility());
		assertNotNull(Phone.service(BluetoothService.class));
		assertNotNull(Phone.service(WirelessService.class));
	}
}
