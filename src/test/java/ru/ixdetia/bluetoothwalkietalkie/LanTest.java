/*
 * Tests the LAN side of MainActivity and WirelessService, with the test acting as peer over
 * loopback. Discovery uses UDP JSON datagrams on PORT, and calls use TCP on the same port number.
 * A call opens with a delimited WirelessDeviceMessage from the caller and one accepting byte 1.
 * After that, each stream is a sequence of delimited StreamMessage headers: either a control (ON
 * or OFF, with the frame size for video ON) or a length followed by that many payload bytes. Each
 * test starts a Phone with the microphone at level 1000, and the last tests check the port's
 * exclusive bind and NativeSocket's rules.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import ru.ixdetia.bluetoothwalkietalkie.Message.StreamMessage;
import ru.ixdetia.bluetoothwalkietalkie.Message.StreamMessage.StreamControlType;
import ru.ixdetia.bluetoothwalkietalkie.Message.StreamMessage.StreamType;
import ru.ixdetia.bluetoothwalkietalkie.Message.WirelessDeviceMessage;

/** Scanning, LAN discovery and LAN calls, the test playing the peer. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
	/**
	 * One port number serves both the app's UDP discovery and its TCP calls.
	 */
	private static final int PORT = WirelessService.DEFAULT_PORT;
	private Phone mPhone;

	@Before
	public void start() throws Exception {
		Phone.microphone(1000);
		mPhone = new Phone();
	}

	@After
	public void close() {
		mPhone.close();
	}

	@Test
	public void scanDiscoversBluetoothAndLan() throws Exception {
		// Inside the test namespace only lo and the walkie veth pair exist.
		InetAddress broadcast = null;
		// The broadcast address kept is the last one found; lo has none.
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			assertTrue("run through the README's test command", networkInterface.getName().matches("lo|walkie\\d"));
			for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
				broadcast = address.getBroadcast() != null ? address.getBroadcast() : broadcast;
			}
		}
		// The socket is created unbound so that reuse can be set before it binds to the broadcast
		// address on PORT, where the app's queries arrive.
		try (DatagramSocket peer = new DatagramSocket(null)) {
			peer.setReuseAddress(true);
			peer.bind(new InetSocketAddress(broadcast, PORT));
			peer.setSoTimeout(3000);

			final View scan = mPhone.activity.findViewById(R.id.buttonScan);
			assertTrue(scan.performClick());
			// The click starts Bluetooth discovery. The started and finished broadcasts below then
			// drive the button's spinning animation and whether it can be clicked.
			assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
			broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			assertTrue(scan.getAnimation() instanceof RotateAnimation);
			assertFalse(scan.isClickable());
			broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			assertTrue(scan.isClickable());
			final BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
			broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			// The same device found twice still gives one row.
			broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			assertEquals(1, list().getAdapter().getCount());

			// Ten queries follow, their COUNT rising from 0 and each naming the app's port; the 3
			// s timeout fails the test if one is late.
			for (int round = 0; round < 10; ++round) {
				final JSONObject query = receive(peer);
				assertEquals(WirelessService.QUERY, query.getInt(WirelessService.TYPE));
				assertEquals(round, query.getInt(WirelessService.COUNT));
				assertEquals(PORT, query.getInt(WirelessService.PORT));
			}
		}
	}

	@Test
	public void queryIsAnsweredAndPeersListed() throws Exception {
		// The app replies to the datagram's source, so the reply comes back to this socket.
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			peer.setSoTimeout(3000);
			announce(peer, WirelessService.QUERY, 5000);
			final JSONObject reply = receive(peer);
			assertEquals(WirelessService.REPLY, reply.getInt(WirelessService.TYPE));
			// The app reports its own Bluetooth address as Robolectric gives it, and the model
			// name.
			assertEquals("02:00:00:00:00:00", reply.getString(WirelessService.ADDRESS));
			assertEquals(Build.MODEL, reply.getString(WirelessService.NAME));
			assertEquals(PORT, reply.getInt(WirelessService.PORT));
			mPhone.await(() -> list().getChildCount() == 1);
			// A row's address is the announced address, then @, then the sender's IP.
			assertEquals("peer-mac@127.0.0.1", device(0).getAddress());
		}
		try (DatagramSocket moved = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			announce(moved, WirelessService.REPLY, 5000);
			mPhone.await(() -> "peer-mac@127.0.0.2".equals(device(0).getAddress()));
			assertEquals(1, list().getAdapter().getCount());
		}
	}

	@Test
	public void callOutStreamsBothWays() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// A REPLY naming the test server's port makes the app call that port.
			announce(peer, WirelessService.REPLY, server.getLocalPort());
			mPhone.await(() -> list().getAdapter().getCount() == 1);
			list().performItemClick(null, 0, 0);
			try (Socket call = server.accept()) {
				// The caller's first message identifies the app and its own listening port.
				final WirelessDeviceMessage caller = WirelessDeviceMessage.parseDelimitedFrom(call.getInputStream());
				assertEquals("02:00:00:00:00:00", caller.getAddress());
				assertEquals(Build.MODEL, caller.getName());
				assertEquals(PORT, caller.getPort());
				// The call stays at the dial stage until the peer writes the accepting byte.
				mPhone.await(() -> mPhone.stage() == R.drawable.dial);
				call.getOutputStream().write(1);
				talk(call);
			}
			// Closing the socket at the end of the try ends the call.
			mPhone.await(() -> mPhone.stage() == 0 && !mPhone.visible(R.id.buttonLoud));
		}
	}

	@Test
	public void callInIsAnswered() throws Exception {
		// dialIn sends the caller's identity, which the app lists as a row while it rings.
		try (Socket call = dialIn()) {
			mPhone.await(() -> mPhone.visible(R.id.buttonAccept) && list().getAdapter().getCount() == 1);
			assertTrue(mPhone.visible(R.id.buttonDecline));
			assertEquals("peer-mac@127.0.0.1", device(0).getAddress());
			assertTrue(mPhone.activity.findViewById(R.id.buttonAccept).performClick());
			// Answering writes the byte 1 back to the caller.
			assertEquals(1, call.getInputStream().read());
			talk(call);
		}
		mPhone.await(() -> !mPhone.visible(R.id.buttonLoud));
	}

	@Test
	public void payloadSplitAcrossReadsIsPlayedWhole() throws Exception {
		try (Socket call = answeredCall()) {
			final OutputStream out = call.getOutputStream();
			// Audio is switched on by a control header before any data header.
			StreamMessage.newBuilder().setType(StreamType.AUDIO).setControl(StreamControlType.ON).build().writeDelimitedTo(out);
			final byte[] payload = new byte[3000];
			for (int i = 0; i < payload.length; ++i) {
				// The bytes vary by position, so a misplaced chunk fails the comparison.
				payload[i] = (byte) (i % 251);
			}
			StreamMessage.newBuilder().setType(StreamType.AUDIO).setLength(payload.length).build().writeDelimitedTo(out);
			out.write(payload, 0, 1000);
			out.flush();
			// The pause lets the app read the first 1000 bytes on their own, yet the speaker must
			// still get all 3000 in one write.
			Thread.sleep(200);
			out.write(payload, 1000, 2000);
			mPhone.await(() -> mPhone.speaker.stream().anyMatch(data -> Arrays.equals(payload, data)));
		}
	}

	@Test
	public void streamEndingInsidePayloadEndsCall() throws Exception {
		try (Socket call = answeredCall()) {
			final OutputStream out = call.getOutputStream();
			StreamMessage.newBuilder().setType(StreamType.AUDIO).setControl(StreamControlType.ON).build().writeDelimitedTo(out);
			StreamMessage.newBuilder().setType(StreamType.AUDIO).setLength(100).build().writeDelimitedTo(out);
			// Only 10 of the announced 100 bytes arrive before the end of stream.
			out.write(new byte[10]);
			call.shutdownOutput();
			mPhone.await(() -> !mPhone.visible(R.id.buttonLoud));
			// The partial payload is dropped and never played.
			assertTrue(mPhone.speaker.isEmpty());
		}
	}

	@Test
	public void busyAppTurnsSecondCallAway() throws Exception {
		try (Socket call = answeredCall(); Socket second = dialIn()) {
			// A 1 ms timeout keeps each read from blocking await. A timeout throws and counts as
			// not yet, while -1 means the app closed the second call.
			second.setSoTimeout(1);
			mPhone.await(() -> {
				try {
					return second.getInputStream().read() == -1;
				} catch (IOException e) {
					return false;
				}
			});
			// The answered call carries on.
			assertTrue(mPhone.visible(R.id.buttonLoud));
		}
	}

	@Test
	public void cameraVideoGoesOutAndPeerVideoIsShown() throws Exception {
		// Gives the shadow a camera 0 for the app to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		try (Socket call = answeredCall()) {
			final InputStream in = call.getInputStream();
			final View button = mPhone.activity.findViewById(R.id.buttonCamera);
			// The stream thread must exist before the camera click can start video.
			mPhone.await(() -> ReflectionHelpers.getField(mPhone.activity, "mThreadStream") != null);
			assertTrue(button.performClick());
			assertTrue(button.isSelected());
			final Camera camera = ReflectionHelpers.getField(mPhone.activity, "mCamera");
			// Answering may have switched video off first.
			StreamMessage on;
			do {
				on = next(in, StreamType.VIDEO);
			} while (on.getControl() != StreamControlType.ON);
			// The ON header carries the size of the camera's preview frames.
			final int width = on.getWidth(), height = on.getHeight();
			assertEquals(camera.getParameters().getPreviewSize().width, width);
			assertEquals(camera.getParameters().getPreviewSize().height, height);

			// Left half dark, right half light: turned 90 degrees, the top half is dark.
			final byte[] nv21 = new byte[width * height * 3 / 2];
			// 128 in every chroma byte means no color, so every pixel is grey; the first width *
			// height bytes, the Y plane, then set the two halves.
			Arrays.fill(nv21, (byte) 128);
			for (int i = 0; i < width * height; ++i) {
				nv21[i] = (byte) (i % width < width / 2 ? 40 : 200);
			}
			// The frame goes through the app's preview callback, and the next VIDEO header is a
			// data header for its encoded bytes.
			shadowOf(camera).invokePreviewCallback(nv21);
			final StreamMessage header = next(in, StreamType.VIDEO);
			assertFalse(header.hasControl());
			final byte[] frame = in.readNBytes(header.getLength());

			final ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
			final CountDownLatch decoded = new CountDownLatch(1);
			// The test decodes the sent frame itself into an RGBA buffer; the latch counts down
			// when a frame is done.
			final ThreadDecode decoder = new ThreadDecode(decoded::countDown, width, height, pixels, 90, 3);
			decoder.start();
			decoder.addFrame(frame);
			assertTrue(decoded.await(10, TimeUnit.SECONDS));
			decoder.interrupt();
			// Width and height are passed swapped, because the decoded picture is height wide and
			// width tall.
			assertTurned(pixels, height, width);

			// The peer sends the picture back, and the app decodes it into its own.
			final OutputStream out = call.getOutputStream();
			// The same frame is sent back, preceded by ON as the app itself sends it.
			StreamMessage.newBuilder().setType(StreamType.VIDEO).setControl(StreamControlType.ON).setWidth(width).setHeight(height).build().writeDelimitedTo(out);
			StreamMessage.newBuilder().setType(StreamType.VIDEO).setLength(frame.length).build().writeDelimitedTo(out);
			out.write(frame);
			mPhone.await(() -> {
				final ByteBuffer shown = ReflectionHelpers.getField(mPhone.activity, "mForwardBuffer");
				// This is the pixel at row width - 1, column height / 2 of the turned picture: the
				// bottom row, inside the light half, so it is non-zero once a frame is drawn.
				return shown != null && shown.get(((width - 1) * height + height / 2) * 4) != 0;
			});
			assertTurned(ReflectionHelpers.getField(mPhone.activity, "mForwardBuffer"), height, width);
			// The device list hides while the peer's video is shown.
			assertFalse(list().isShown());

			assertTrue(button.performClick());
			assertFalse(button.isSelected());
			// Turning the camera off sends a VIDEO OFF control.
			assertEquals(StreamControlType.OFF, next(in, StreamType.VIDEO).getControl());
			StreamMessage.newBuilder().setType(StreamType.VIDEO).setControl(StreamControlType.OFF).build().writeDelimitedTo(out);
			// The peer's OFF clears the decoder and brings the list back.
			mPhone.await(() -> ReflectionHelpers.getField(mPhone.activity, "mThreadDecode") == null && list().isShown());
		}
	}

	@Test
	public void serviceThatCannotBindHandsOutNoBinder() throws Exception {
		// The app's own service holds the TCP port, so a second one stops at its bind.
		final WirelessService second = Robolectric.buildService(WirelessService.class).create().get();
		try {
			// The service stopped itself, and its null binder leaves nothing to bind to.
			assertTrue(shadowOf(second).isStoppedBySelf());
			assertNull(second.onBind(new Intent()));
		} finally {
			second.onDestroy();
		}
	}

	@Test
	public void nativeSocketRules() throws Exception {
		final NativeSocket first = NativeSocket.createUDP(), second = NativeSocket.createUDP();
		// An option set to false stays off: without reuse on the first socket, the second cannot share its port.
		first.setReuseAddress(false);
		first.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		second.setReuseAddress(true);
		assertThrows(IOException.class, () -> second.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), first.getLocalPort())));
		// A datagram sends its own bytes, not the whole array that holds them.
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			peer.setSoTimeout(3000);
			// Offset 2 and length 3 of the eight bytes, so exactly 3, 4, 5 must arrive.
			first.send(new DatagramPacket(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 2, 3, peer.getLocalSocketAddress()));
			final DatagramPacket packet = new DatagramPacket(new byte[8], 8);
			peer.receive(packet);
			assertArrayEquals(new byte[] { 3, 4, 5 }, Arrays.copyOf(packet.getData(), packet.getLength()));
		}
		// A closed socket stays closed, and closing it again fails rather than closing another descriptor.
		first.close();
		second.close();
		assertTrue(first.isClosed());
		assertThrows(IOException.class, first::close);
	}

	/** The next header of the type, the frames of the other type before it read past. */
	private static StreamMessage next(InputStream in, StreamType type) throws IOException {
		// A control header has no length set, so getLength gives protobuf's default of 0 and
		// nothing is skipped for it.
		while (true) {
			final StreamMessage message = StreamMessage.parseDelimitedFrom(in);
			if (message.getType() == type) {
				return message;
			}
			in.readNBytes(message.getLength());
		}
	}

	/** RGBA pixels, width wide: the top half dark, the bottom half light, grey throughout. */
	private static void assertTurned(ByteBuffer pixels, int width, int height) {
		for (int y = 0; y < height; y += 8) {
			for (int x = 0; x < width; x += 8) {
				// Samples every eighth pixel in both directions, four bytes each in R, G, B, A
				// order.
				final int at = (y * width + x) * 4;
				final int red = pixels.get(at) & 0xFF, green = pixels.get(at + 1) & 0xFF, alpha = pixels.get(at + 3) & 0xFF;
				assertEquals(255, alpha);
				// Red and green within 16 of each other mean grey, not tinted.
				assertEquals(red, green, 16);
				// Eight rows on each side of the middle are not checked, where the two halves may
				// blend.
				if (y < height / 2 - 8) {
					assertTrue("dark at " + x + "," + y + ": " + red, red < 60);
				} else if (y > height / 2 + 8) {
					assertTrue("light at " + x + "," + y + ": " + red, red > 180);
				}
			}
		}
	}

	/** Both ways: the app sends AUDIO ON and then the microphone's frames, and plays what the peer sends. */
	private void talk(Socket call) throws Exception {
		final InputStream in = call.getInputStream();
		// VIDEO traffic is skipped. The first AUDIO header must be ON and the second a data
		// header.
		StreamMessage message = next(in, StreamType.AUDIO);
		assertEquals(StreamControlType.ON, message.getControl());
		message = next(in, StreamType.AUDIO);
		assertFalse(message.hasControl());
		final byte[] audio = in.readNBytes(message.getLength());
		assertEquals(message.getLength(), audio.length);
		// The first sample is 1000 (0x03E8), low byte first.
		assertEquals((byte) 0xE8, audio[0]);
		assertEquals((byte) 0x03, audio[1]);

		final OutputStream out = call.getOutputStream();
		StreamMessage.newBuilder().setType(StreamType.AUDIO).setControl(StreamControlType.ON).build().writeDelimitedTo(out);
		final byte[] voice = new byte[100];
		Arrays.fill(voice, (byte) 7);
		StreamMessage.newBuilder().setType(StreamType.AUDIO).setLength(voice.length).build().writeDelimitedTo(out);
		out.write(voice);
		// The payload must be played as a single write of exactly these bytes.
		mPhone.await(() -> mPhone.speaker.stream().anyMatch(data -> Arrays.equals(voice, data)));
		assertTrue(mPhone.visible(R.id.buttonLoud));
	}

	private Socket answeredCall() throws Exception {
		// The accepting byte is read off here, so the caller's next read starts at the stream
		// headers.
		final Socket call = dialIn();
		mPhone.await(() -> mPhone.visible(R.id.buttonAccept));
		mPhone.activity.findViewById(R.id.buttonAccept).performClick();
		assertEquals(1, call.getInputStream().read());
		return call;
	}

	/** Connects to the app's TCP port as a caller. */
	private static Socket dialIn() throws Exception {
		final Socket call = new Socket(InetAddress.getLoopbackAddress(), PORT);
		WirelessDeviceMessage.newBuilder().setAddress("peer-mac").setName("peer").setPort(5000).build().writeDelimitedTo(call.getOutputStream());
		return call;
	}

	private AnyDevice device(int position) {
		return (AnyDevice) list().getAdapter().getItem(position);
	}

	private ListView list() {
		return mPhone.activity.findViewById(R.id.mainListView);
	}

	private void broadcast(Intent intent) throws Exception {
		mPhone.application.sendBroadcast(intent);
		// A condition that is already true makes await run one 16 ms turn of the main looper,
		// which delivers the broadcast.
		mPhone.await(() -> true);
	}

	private static void announce(DatagramSocket peer, int type, int port) throws Exception {
		// COUNT is 0 in every announcement; the app answers a QUERY and lists the sender for both
		// types.
		final byte[] data = new JSONObject().put(WirelessService.TYPE, type).put(WirelessService.COUNT, 0)
				.put(WirelessService.ADDRESS, "peer-mac").put(WirelessService.NAME, "peer").put(WirelessService.PORT, port)
				.toString().getBytes(StandardCharsets.UTF_8);
		peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), PORT));
	}

	private static JSONObject receive(DatagramSocket socket) throws Exception {
		// A datagram longer than 1024 bytes would be cut short by receive.
		final DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		return new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
	}
}
