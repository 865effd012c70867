/*
 * Checks the app's start. A bonded device is listed with its styling and both services are
 * reachable. The open button asks for discoverability and pulses while discoverable. The headline
 * gets its own typeface, and adapter and wifi broadcasts reach the services. Each test builds a
 * fresh Phone in mPhone, and close() releases it after every test, including failed ones.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The start, discoverability, the headline font and the adapter's state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Phone mPhone;

	@After
	public void close() {
		// mPhone stays null if a test fails before its Phone exists. startListsBondedDevices
		// closes its own Phone, so that Phone is closed a second time here.
		if (mPhone != null) {
			mPhone.close();
		}
	}

	@Test
	public void startListsBondedDevices() throws Exception {
		Phone.pair("00:11:22:33:44:55", "Peer");
		mPhone = new Phone();

		final ListView list = mPhone.activity.findViewById(R.id.mainListView);
		// Exactly one row is expected, for the single pair made above.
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

		// The idle check, which reposts itself, goes with the activity.
		final Handler handle = ReflectionHelpers.getField(mPhone.activity, "mHandle");
		mPhone.close();
		// The handler must hold no message with what code 6 once the Phone is closed.
		assertFalse(handle.hasMessages(6));
	}

	@Test
	public void openMakesDiscoverableAndPulses() throws Exception {
		mPhone = new Phone();
		final View open = mPhone.activity.findViewById(R.id.buttonOpen);
		assertTrue(open.performClick());
		// The click starts an activity, recorded in started; the first recorded intent must ask
		// for discoverability.
		mPhone.await(() -> !mPhone.started.isEmpty());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, mPhone.started.get(0).getAction());

		// While discoverable the button pulses with an alpha animation and ignores clicks; back at
		// connectable it is clickable again.
		scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		assertTrue(open.getAnimation() instanceof AlphaAnimation);
		assertFalse(open.isClickable());
		scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		assertTrue(open.isClickable());
	}

	private void scanMode(int mode) throws Exception {
		// The new mode travels in EXTRA_SCAN_MODE, the same extra the system sets on this
		// broadcast.
		mPhone.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED).putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, mode));
		// The condition is already true, so nothing further is waited for.
		mPhone.await(() -> true);
	}

	@Test
	public void headlineLoadsItsFont() throws Exception {
		mPhone = new Phone();
		final View headline = mPhone.activity.findViewById(R.id.headTextView);
		assertTrue(headline instanceof TypefaceTextView);
		final Typeface typeface = ((TextView) headline).getTypeface();
		assertNotNull(typeface);
		// Differing from Typeface.DEFAULT shows the view set a font of its own.
		assertNotSame(Typeface.DEFAULT, typeface);
	}

	@Test
	public void receiversHandBroadcastsToServices() throws Exception {
		mPhone = new Phone();
		final BluetoothService bluetooth = Phone.service(BluetoothService.class);
		// Before any broadcast the service has not stopped itself.
		assertFalse(shadowOf(bluetooth).isStoppedBySelf());
		mPhone.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		mPhone.await(() -> true);
		// STATE_ON leaves the service running; only STATE_OFF below makes it stop itself.
		assertFalse(shadowOf(bluetooth).isStoppedBySelf());
		mPhone.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		mPhone.await(() -> shadowOf(bluetooth).isStoppedBySelf());

		mPhone.application.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		mPhone.await(() -> true);
		Intent intent;
		// Started services come off the queue in order, so earlier ones, such as any from startup,
		// are skipped until the wifi action appears; running out fails assertNotNull.
		do {
			intent = shadowOf(mPhone.application).getNextStartedService();
			assertNotNull(intent);
		} while (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()));
		// The wifi broadcast must be handed to WirelessService.
		assertEquals(WirelessService.class.getName(), intent.getComponent().getClassName());
	}
}
