package ru.ixdetia.bluetoothwalkietalkie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host here: launches MainActivity from the launcher intent and plays the phone's part
 * around it. Bluetooth is on and the permissions granted at install; a service the app starts is
 * created and gets the start command, and bindService hands out its real binder; the activity
 * intents that the services start reach the running activity.
 */
public final class Phone {
	private static final Map<String, Service> sServices = new HashMap<>();
	private static int sStartId;

	public final Application application = RuntimeEnvironment.getApplication();
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	/** Activity intents for other apps: the phone would start those. */
	public final List<Intent> started = new ArrayList<>();
	/** What the speaker plays, a write each. */
	public final List<byte[]> speaker = new CopyOnWriteArrayList<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, data, format) -> speaker.add(data);

	public Phone() throws Exception {
		sServices.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(application).grantPermissions(info.requestedPermissions);

		ShadowAudioTrack.addAudioDataListener(mSpeaker);
		// Frames run only as await moves the clock, one a turn, so a looping animation cannot hold a turn.
		ShadowChoreographer.setPaused(true);
		final Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		await(() -> activity.mBluetoothService != null && activity.mWirelessService != null);
	}

	/** Pairs the phone's radio with one peer, before the start. */
	public static BluetoothDevice pair(String address, String name) {
		final BluetoothDevice peer = ShadowBluetoothDevice.newInstance(address);
		shadowOf(peer).setName(name);
		shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(peer));
		return peer;
	}

	public static <T extends Service> T service(Class<T> type) {
		return type.cast(sServices.get(type.getName()));
	}

	/** Runs the phone until the condition holds; fails after ten seconds. */
	public void await(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			Intent intent;
			while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
					// A copy, as a phone hands each delivery its own parcelled intent.
					controller.newIntent(new Intent(intent));
				} else {
					started.add(intent);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	public boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The drawable that marks the call's row: pull, dial, call, or 0 once the call has ended. */
	public int stage() {
		final Pair<AnyDevice, Integer> state = ReflectionHelpers.getField(activity, "mInCallState");
		return state == null ? 0 : state.second;
	}

	/** The microphone hears a steady level, a buffer each 10 ms. */
	public static void microphone(int level) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2) {
					data[offset + i] = (byte) level;
					data[offset + i + 1] = (byte) (level >> 8);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** Closes the app as the phone does, the activity first, then its services. */
	public void close() {
		ShadowAudioTrack.removeAudioDataListener(mSpeaker);
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		for (Service service : sServices.values()) {
			service.onDestroy();
		}
		sServices.clear();
	}

	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ShadowPhoneContext extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent intent) {
			final ComponentName component = intent.getComponent();
			super.startService(intent);
			Service service = sServices.get(component.getClassName());
			if (service == null) {
				try {
					service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				sServices.put(component.getClassName(), service);
				shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
						new Intent().setComponent(component), component, service.onBind(intent));
			}
			service.onStartCommand(intent, 0, ++sStartId);
			return component;
		}
	}

	/** The radio's part: closing a server socket ends an accept that waits on it, as on a phone. */
	@Implements(BluetoothServerSocket.class)
	public static class ShadowPhoneServerSocket extends ShadowBluetoothServerSocket {
		private volatile boolean mClosed;

		@Implementation
		@Override
		protected BluetoothSocket accept(int timeout) throws IOException {
			while (true) {
				try {
					return super.accept(timeout == -1 ? 100 : timeout);
				} catch (IOException e) {
					if (mClosed || timeout != -1) {
						throw e;
					}
				}
			}
		}

		@Implementation
		@Override
		protected void close() throws IOException {
			mClosed = true;
			super.close();
		}
	}
}
