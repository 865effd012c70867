/*
 * Drives MainActivity through Bluetooth calls, with Robolectric's shadow sockets on the peer's
 * side. Each test starts a Phone with one bonded peer, a proximity sensor and a microphone at
 * level 1000, and closes it afterwards. Outgoing calls go through the device list, and incoming
 * ones through the BluetoothService's server socket, which is found by reflection. talk then
 * checks raw samples going out and one played buffer coming in. Other tests cover declining, the
 * one-minute ring limit, the loud, mute, proximity-lock and back-press controls, a phone-state
 * broadcast and the voice gate's thresholds.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Bluetooth calls and the in-call controls, Robolectric's radio playing the peer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	/**
	 * The one bonded device, which the app's list shows as its only row.
	 */
	private BluetoothDevice mPeer;
	private Sensor mProximity;
	private Phone mPhone;

	@Before
	public void start() throws Exception {
		// Pairing must come before new Phone(), as Phone.pair requires.
		mPeer = Phone.pair("00:11:22:33:44:55", "Peer");
		mProximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(mProximity);
		// Every microphone sample reads 1000, so the socket's first bytes are 0xE8, 0x03 for each
		// sample, as talk checks.
		Phone.microphone(1000);
		mPhone = new Phone();
	}

	@After
	public void close() {
		mPhone.close();
	}

	@Test
	public void callOutStreamsBothWays() throws Exception {
		final ListView list = mPhone.activity.findViewById(R.id.mainListView);
		mPhone.await(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		// This is the dial stage: the socket is connected, but the peer has not yet accepted.
		mPhone.await(() -> mPhone.stage() == R.drawable.dial);
		final BluetoothSocket socket = ReflectionHelpers.getField(mPhone.activity, "mBluetoothSocket");
		assertTrue(socket.isConnected());
		final OutputStream peer = shadowOf(socket).getInputStreamFeeder();
		// One byte from the peer accepts the call.
		peer.write(1);
		talk(socket);
		mPhone.await(() -> mPhone.stage() == R.drawable.call);
		// End of stream on the app's input ends the call: the stage returns to 0 and the loud
		// button hides.
		peer.close();
		mPhone.await(() -> mPhone.stage() == 0 && !mPhone.visible(R.id.buttonLoud));
	}

	@Test
	public void callInIsAnsweredAndASecondTurnedAway() throws Exception {
		final BluetoothSocket socket = ring();
		assertTrue(shadowOf(mPhone.activity.getSystemService(Vibrator.class)).isVibrating());
		assertTrue(mPhone.activity.findViewById(R.id.buttonAccept).performClick());
		// Accepting writes a single byte 1 to the peer, the same signal the peer sends when the
		// app calls out.
		assertEquals(1, shadowOf(socket).getOutputStreamSink().read());
		assertFalse(mPhone.visible(R.id.buttonAccept));
		talk(socket);

		final BluetoothSocket second = serverSocket().deviceConnected(ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
		// Turned away: accepted by the service, then closed by the busy app.
		mPhone.await(() -> "CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(second), "state"))));
		// The busy app keeps its first call.
		assertTrue(socket.isConnected());
		shadowOf(socket).getInputStreamFeeder().close();
		mPhone.await(() -> !mPhone.visible(R.id.buttonDecline));
	}

	@Test
	public void declineHangsUpOnLongPressOnly() throws Exception {
		final BluetoothSocket socket = ring();
		final View decline = mPhone.activity.findViewById(R.id.buttonDecline);
		// A plain click is handled but leaves the call up; only a long press hangs up.
		assertTrue(decline.performClick());
		assertTrue(socket.isConnected());
		decline.performLongClick();
		assertFalse(socket.isConnected());
		assertFalse(mPhone.visible(R.id.buttonAccept));
		assertFalse(mPhone.visible(R.id.buttonDecline));
		shadowOf(socket).getInputStreamFeeder().close();
	}

	@Test
	public void unansweredCallHangsUpAfterAMinute() throws Exception {
		final BluetoothSocket socket = ring();
		// After 59 s on the main looper's clock the call still rings, and after 61 s in total it
		// has hung up, so the limit lies between.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(socket.isConnected());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(socket.isConnected());
		assertFalse(mPhone.visible(R.id.buttonAccept));
		shadowOf(socket).getInputStreamFeeder().close();
	}

	@Test
	public void inCallControls() throws Exception {
		for (int id : new int[] { R.id.buttonCamera, R.id.buttonLoud, R.id.buttonMute }) {
			assertFalse(mPhone.visible(id));
		}
		final BluetoothSocket socket = ring();
		mPhone.activity.findViewById(R.id.buttonAccept).performClick();
		final AudioManager audio = mPhone.activity.getSystemService(AudioManager.class);
		final View loud = mPhone.activity.findViewById(R.id.buttonLoud);
		final View mute = mPhone.activity.findViewById(R.id.buttonMute);
		// Each click toggles the speakerphone and the button's selected state together, so the
		// third click turns both off.
		assertTrue(loud.performClick());
		assertTrue(audio.isSpeakerphoneOn() && loud.isSelected());
		assertTrue(mute.performClick());
		assertTrue(audio.isMicrophoneMute() && mute.isSelected());
		assertTrue(loud.performClick());
		assertFalse(audio.isSpeakerphoneOn() || loud.isSelected());

		final SensorManager sensors = mPhone.activity.getSystemService(SensorManager.class);
		// A proximity reading of 0 shows the screen lock, which swallows clicks; a reading of 5
		// hides it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mProximity).setValues(new float[] { 0 }).build());
		final View lock = mPhone.activity.findViewById(R.id.screenLock);
		assertTrue(lock.isShown());
		assertTrue(lock.performClick());
		assertTrue(lock.isShown());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mProximity).setValues(new float[] { 5 }).build());
		assertFalse(lock.isShown());

		// Only two presses close together finish the app. The 2.1 s wait puts the first press out
		// of range, so only the third press, right after the second, finishes the activity.
		mPhone.activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		mPhone.activity.onBackPressed();
		assertFalse(mPhone.activity.isFinishing());
		mPhone.activity.onBackPressed();
		assertTrue(mPhone.activity.isFinishing());
		shadowOf(socket).getInputStreamFeeder().close();
	}

	@Test
	public void phoneCallClosesTheApp() throws Exception {
		// A phone-state broadcast without any extras is enough to finish the activity.
		mPhone.application.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		mPhone.await(() -> mPhone.activity.isFinishing());
	}

	@Test
	public void voiceGateRules() {
		// The activity is built but not set up, so the gate's state starts fresh.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		final byte[] quiet = samples(100);
		final byte[] loud = samples(200);
		// Loudness is amplitude / 4, so 100 gives 25, below the threshold of 30, and 200 gives 50,
		// above it; times are in milliseconds.
		assertFalse(activity.voice(quiet, quiet.length, 30, 10000));
		assertTrue(activity.voice(loud, loud.length, 30, 10000));
		// Two seconds open, the first of them not measured.
		assertTrue(activity.voice(quiet, quiet.length, 30, 10500));
		assertTrue(activity.voice(quiet, quiet.length, 30, 11500));
		// At 12000, two seconds after the loud buffer at 10000, quiet input no longer passes.
		assertFalse(activity.voice(quiet, quiet.length, 30, 12000));
		// A threshold of 0 lets even quiet input through.
		assertTrue(activity.voice(quiet, quiet.length, 0, 20000));
	}

	/** Samples of one amplitude, alternately positive and negative: loudness amplitude / 4. */
	private static byte[] samples(int amplitude) {
		// The buffer holds 200 16-bit little-endian samples, with i % 4 alternating the sign.
		// Amplitude 200 gives 0xC8, 0x00, and its negative gives 0x38, 0xFF.
		final byte[] buffer = new byte[400];
		for (int i = 0; i < buffer.length; i += 2) {
			final int sample = i % 4 == 0 ? amplitude : -amplitude;
			buffer[i] = (byte) sample;
			buffer[i + 1] = (byte) (sample >> 8);
		}
		return buffer;
	}

	/** A peer connects to the app's RFCOMM server: the app rings and shows Accept and Decline. */
	private BluetoothSocket ring() throws Exception {
		// deviceConnected hands the app's accept a socket and returns it; the test reads and feeds
		// that socket's shadow streams.
		final BluetoothSocket socket = serverSocket().deviceConnected(mPeer);
		mPhone.await(() -> mPhone.visible(R.id.buttonAccept) && mPhone.visible(R.id.buttonDecline));
		return socket;
	}

	private ShadowBluetoothServerSocket serverSocket() {
		// The server socket is a field of the BluetoothService that Phone created on startService.
		final BluetoothServerSocket server = ReflectionHelpers.getField(Phone.service(BluetoothService.class), "mBluetoothServerSocket");
		return shadowOf(server);
	}

	/** Both ways: the microphone's audio reaches the peer, and what the peer sends is played. */
	private void talk(BluetoothSocket socket) throws Exception {
		// The sink holds what the app writes; Bluetooth audio arrives as raw samples with no
		// header.
		final InputStream in = shadowOf(socket).getOutputStreamSink();
		final byte[] audio = new byte[4];
		assertEquals(4, in.read(audio));
		// These are two samples at level 1000 (0x03E8), low byte first.
		assertArrayEquals(new byte[] { (byte) 0xE8, 0x03, (byte) 0xE8, 0x03 }, audio);
		final byte[] voice = new byte[100];
		Arrays.fill(voice, (byte) 7);
		shadowOf(socket).getInputStreamFeeder().write(voice);
		// The peer's 100 bytes must come out of the speaker as one write with exactly this
		// content.
		mPhone.await(() -> mPhone.speaker.stream().anyMatch(data -> Arrays.equals(voice, data)));
		assertTrue(mPhone.visible(R.id.buttonLoud));
	}
}
