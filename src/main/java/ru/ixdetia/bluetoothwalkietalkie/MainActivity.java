/*
 * Runs two-way calls from an Android activity to Bluetooth and Wi-Fi devices listed on screen. A
 * Bluetooth call streams raw 16-bit mono PCM at 11025 Hz in both directions. A Wi-Fi call
 * exchanges length-delimited StreamMessage records for audio and camera video, with ThreadEncode
 * and ThreadDecode handling the frames. An outgoing call runs CallRunnable, which connects, runs
 * dial() until the remote side sends one accept byte, then runs call() or play() to receive; an
 * incoming call arrives through onNewIntent and runs AnswerRunnable, which rings until the accept
 * button writes that byte. The UI thread and worker threads share the socket fields, mThreadStream
 * and the call flag mInCall, whose reads and writes sit in synchronized blocks on mInCall.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.ixdetia.bluetoothwalkietalkie.Message.StreamMessage;
import ru.ixdetia.bluetoothwalkietalkie.Message.StreamMessage.StreamControlType;

/**
 * One instance serves as the listener for the device list, the proximity sensor, the Handler, the
 * scan animations, the preview surface, camera frames and both codec threads.
 */
public class MainActivity extends Activity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, SensorEventListener, Handler.Callback, Animation.AnimationListener, SurfaceHolder.Callback, Camera.PreviewCallback, ThreadEncode.CodecInterface, ThreadDecode.CodecInterface, ThreadBenchmark.CallBack, View.OnLongClickListener {

	static {
		// Runs once when the class is first initialized, before any instance or codec thread
		// exists; if a library cannot be found, class loading fails with UnsatisfiedLinkError.
		System.loadLibrary("vpx");
		System.loadLibrary("yuv");
		System.loadLibrary("lanphone");
	}

	private static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
	private static final int CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO;

	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Recording and playback use the same rate, and the Bluetooth link carries PCM with no header,
	 * so both ends must agree on it.
	 */
	private static final int SAMPLERATE = 11025;
	private static final int VOICESOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
	private static final int AUDIOSTREAM = AudioManager.STREAM_VOICE_CALL;
	private static final int MODESTREAM = AudioTrack.MODE_STREAM;
	/**
	 * Silence threshold for voice(), compared against a quarter of the mean absolute sample value.
	 */
	private static final int THRESHOLD = 30;
	/**
	 * Minimum record buffer size in bytes, computed once; it also sizes the playback track, the
	 * read chunks and every audio buffer.
	 */
	private static final int BUFFSIZE = AudioRecord.getMinBufferSize(SAMPLERATE, CHANNEL_IN, ENCODING);

	protected WirelessService.ListenBinder mWirelessService;
	protected BluetoothService.ListenBinder mBluetoothService;

	private AudioManager mAudioManager;
	private Handler mHandle;
	private Intent mBluetoothServiceIntent;
	private Intent mWirelessServiceIntent;
	private Ringtone mRingtone;
	private Sensor mSensor;
	private SensorManager mSensorManager;
	private Vibrator mVibrator;
	private PowerManager.WakeLock mWakeLock;
	private boolean mClicked = false;
	/**
	 * Boxed so it can serve as the monitor for the synchronized blocks; inCall(boolean) replaces
	 * the object on each write.
	 */
	private Boolean mInCall = false;
	/**
	 * When true, Back finishes at once, and InterfaceRunnable finishes the activity when a call
	 * ends; a call intent sets it in onCreate, and message 1 resets it after the two-second Back
	 * window.
	 */
	private boolean mExit = false;
	private ServiceConnection mServiceBind;

	/**
	 * Device in the current call and the drawable shown behind its list row; a resource of 0 means
	 * no call, and DeviceAdapter reads it under the same lock.
	 */
	private Pair<AnyDevice, Integer> mInCallState;
	/**
	 * Decline acts only after a long click sets this; button() clears it.
	 */
	private boolean mDeclineLongClicked =  false;

	private ChangeReceiver mChangeReceiver;
	private ArrayAdapter<AnyDevice> mDeviceArrayAdapter;
	private LinearLayout mButtonAccept;
	private LinearLayout mButtonDecline;
	private ListView mListView;
	private ImageView mButtonCamera;
	private ImageView mButtonScan;
	private ImageView mButtonOpen;
	private ImageView mButtonLoud;
	private ImageView mButtonMute;
	private SurfaceView mBigView;
	private SurfaceView mPreView;
	/**
	 * Socket of the current Bluetooth call, set by CallRunnable or onNewIntent and set to null by
	 * the thread that ends the call.
	 */
	private BluetoothSocket mBluetoothSocket;
	private WirelessSocket mWirelessSocket;
	private ThreadStream mThreadStream;
	private ThreadDecode mThreadDecode;
	private ThreadEncode mThreadEncode;
	private Bitmap mBitmap;
	private Rect mRect;
	/**
	 * Direct buffer of height*width*4 bytes that ThreadDecode fills; onDecodeFrame copies it into
	 * mBitmap.
	 */
	private ByteBuffer mForwardBuffer;
	/**
	 * Incremented on each camera open and taken modulo the camera count, so each camera toggle
	 * cycles through the cameras; button() resets it to 0.
	 */
	private int mCameraId;
	private TextView mScreenLock;
	/**
	 * Two NV21 preview buffers that circulate between the camera and the encoder.
	 */
	private byte[][] mCallbackBufferArray;
	private Camera mCamera;

	/**
	 * Time in milliseconds until which voice() passes every buffer, loud or not.
	 */
	protected long mTimestamp;

	// Tells whether the buffer is worth sending: loud enough audio keeps the channel open for two more seconds.
	protected boolean voice(byte buffer[], int length, int threshold, long time) {
		// A hold window ending more than one second ahead, or a threshold of 0, sends the buffer
		// without measuring it.
		if (mTimestamp > time + 1000 || threshold == 0) {
			return true;
		}
		int sum = 0;
		for (int i = 0; i < length; i+=2) {
			// Builds a little-endian signed sample: the low byte is masked unsigned and the high
			// byte keeps its sign, so bytes 0x10, 0xFF give -240 and add 240.
			sum += Math.abs((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
		}
		// sum/length/2 is a quarter of the mean sample amplitude: two samples of 200 and 280 in 4
		// bytes give 480/4/2 = 60, which is loud against 30.
		if (sum / length / 2 < threshold) {
			// A quiet buffer is still sent while an earlier loud buffer's window is open.
			return mTimestamp > time;
		}
		// A loud buffer opens a two-second window, so short pauses in speech keep being sent.
		mTimestamp = time + 2000;
		return true;
	}

	/**
	 * Receiving half of a Bluetooth call; it runs on a worker thread and blocks until the stream
	 * ends or a read fails, then tears down the call.
	 */
	public void call(final AnyDevice device) {
		// Marks the device row and sets mInCall to true, since the resource is nonzero.
		inCall(device, R.drawable.call);

		final AudioTrack audioTrack = new AudioTrack(AUDIOSTREAM, SAMPLERATE, CHANNEL_OUT, ENCODING, BUFFSIZE, MODESTREAM);
		try {
			final InputStream inputStream = mBluetoothSocket.getInputStream();
			final byte[] buffer = new byte[BUFFSIZE];
			int length = 0;
			while ((length = inputStream.read(buffer)) != -1) {
				// An odd byte count splits a 16-bit sample, so one more byte is read to complete
				// it before playback; a stream ending there ends the call.
				if (length % 2 == 1) {
					int next = inputStream.read();
					if (next == -1) {
						break; // Мы налажали при общении.
					}
					buffer[length] = (byte) (next & 0xFF);
					++length;
				}
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.play();
				}
				// Flushing drops audio still queued but not yet played, so playback stays on the
				// newest buffer instead of building up delay.
				audioTrack.flush();
				audioTrack.write(buffer, 0, length);
			}
		} catch (IOException e) {
		} finally {
			// Runs on every exit: the end of the stream, a half sample, or a read error.
			try {
				mBluetoothSocket.close();
			} catch (IOException e) {
			}
		}
		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			audioTrack.stop();
		}
		audioTrack.release();
		// The field is cleared only after the socket is closed, so close() from the UI thread can
		// still reach it while the loop runs.
		mBluetoothSocket = null;

		// A resource of 0 clears the row highlight and sets mInCall to false.
		inCall(device, 0);
	}

	/**
	 * Receiving half of a Wi-Fi call: it reads delimited StreamMessage headers until
	 * parseDelimitedFrom returns null at end of stream. Control messages switch the audio track or
	 * the video decoder; other messages announce a payload length whose bytes follow on the same
	 * stream.
	 */
	public void play(final AnyDevice device) {
		inCall(device, R.drawable.call);

		final AudioTrack audioTrack = new AudioTrack(AUDIOSTREAM, SAMPLERATE, CHANNEL_OUT, ENCODING, BUFFSIZE, MODESTREAM);
		try {
			final InputStream inputStream = mWirelessSocket.getInputStream();
			StreamMessage message = null;
			while ((message = StreamMessage.parseDelimitedFrom(inputStream)) != null) {
				StreamMessage.StreamType type =  message.getType();
				if (message.hasControl()) {
					StreamControlType control = message.getControl();
					switch (type) {
						case AUDIO:
							switch (control) {
								case OFF:
									if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
										audioTrack.stop();
									}
									break;
								case ON:
									if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
										audioTrack.play();
									}
									break;
							}
						break;
						case VIDEO:
							switch (control) {
								case OFF:
									this.decode(null);
									break;
								case ON:
									this.decode(message);
									break;
							}
						break;
					}
				} else {
					// Reads exactly limit bytes in chunks of at most BUFFSIZE; for example, if
					// BUFFSIZE were 1024, a 3000-byte payload would be read as 1024, 1024 and 952.
					int limit = message.getLength(), offset = 0, length = 0;
					if (limit < 0) {
						break; // Мы налажали при общении.
					}
					final ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(limit, BUFFSIZE));
					final byte chunk[] = new byte[BUFFSIZE];
					while (limit > 0) {
						if ((length = inputStream.read(chunk, 0, Math.min(limit, chunk.length))) == -1) {
							// -1 marks a stream that ended in the middle of a payload, so the
							// outer loop stops too.
							limit = -1;
							break;
						}
						received.write(chunk, 0, length);
						limit -= length;
						offset += length;
					}
					if (limit == -1) {
						break; // Мы налажали при общении.
					}
					// A zero-length payload is skipped.
					if (offset == 0) { // Здесь ничего нет.
						continue;
					}
					final byte buffer[] = received.toByteArray();
					switch (type) {
						case AUDIO:
							// Audio payloads are dropped unless an ON control started the track.
							if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
								audioTrack.flush();
								audioTrack.write(buffer, 0, offset);
							}
							break;
						case VIDEO:
							try {
								// Video payloads are dropped until an ON control with a valid size
								// has started a decoder.
								if (mThreadDecode != null) {
									mThreadDecode.addFrame(buffer);
								}
							} catch (InterruptedException e) {
							}
							break;
					}
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				if (!mWirelessSocket.isClosed()) {
					mWirelessSocket.close();
				}
			} catch (IOException e) {
			}
		}
		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			audioTrack.stop();
		}
		audioTrack.release();
		mWirelessSocket = null;

		inCall(device, 0);
	}

	/**
	 * Null stops the decoder, frees the bitmap and shows the device list again; a message with a
	 * valid size starts a decoder once, and later ON messages are ignored while it runs.
	 */
	private void decode(final StreamMessage message) {
		if (message == null) {
			if (mThreadDecode != null) {
				mThreadDecode.interrupt();
				mThreadDecode = null;
			}
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mForwardBuffer = null;
			mRect = null;

			// With mForwardBuffer now null, onDecodeFrame takes its NullPointerException path and
			// clears the big view to transparent.
			onDecodeFrame();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListView.setVisibility(View.VISIBLE);
				}
			});
		} else {
			if (mThreadDecode == null) {
				// The last check keeps width*height*4 within an int: for a height of 480, width
				// may be at most (2147483647/4)/480 = 1118481.
				if (message.hasWidth() && message.hasHeight()
						&& message.getWidth() > 0 && message.getHeight() > 0
						&& message.getWidth() <= Integer.MAX_VALUE / 4 / message.getHeight()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mListView.setVisibility(View.INVISIBLE);
						}
					});
					final int height = message.getHeight();
					final int width = message.getWidth();
					// Height and width are passed swapped here and to createBitmap, so the bitmap
					// is height pixels wide and width pixels tall, and getRect fits that shape.
					mRect = getRect(height, width, mBigView.getWidth(), mBigView.getHeight());
					mBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
					mForwardBuffer = ByteBuffer.allocateDirect(height * width * 4);
					mThreadDecode = new ThreadDecode(this, width, height, mForwardBuffer, 90, 3);
					mThreadDecode.start();
				}
			}
		}
	}

	public void unlocked() {
	}

	@Override
	public void onAnimationStart(final Animation animation) {
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		// Restarts the animation on every end, so it loops until animate(view, 0) removes this
		// listener.
		animation.reset();
		animation.start();
	}

	/**
	 * A nonzero resource starts a looping animation and disables clicks on the view; 0 detaches
	 * the listener, so the current run ends without restarting, and enables clicks again.
	 */
	public void animate(final ImageView imageView, final int resource) {
		if (resource != 0) {
			Animation animation = AnimationUtils.loadAnimation(this, resource);
			animation.setAnimationListener(this);
			imageView.startAnimation(animation);
			imageView.setClickable(false);
		} else {
			Animation animation = imageView.getAnimation();
			if (animation != null) {
				animation.setAnimationListener(null);
			}
			imageView.setClickable(true);
		}
	}

	/**
	 * Runs on the CallRunnable thread after the socket connects and plays ringback until the
	 * remote side answers. It returns normally only when a byte arrives; in that case the finally
	 * block starts the sending thread first, and every other outcome reaches the throw after the
	 * finally block has run.
	 */
	public void dial(final AnyDevice device) throws CallIOException {
		inCall(device, R.drawable.dial);

		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
		// Cleared when the remote side hangs up without answering, or the link fails, so no stream
		// gets started.
		AnyDevice answered = device;
		try {
			toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);

			switch (device.getType()) {
				case TYPE_BLUETOOTH:
					// The remote side sends one byte once the call is accepted.
					if (mBluetoothSocket.getInputStream().read() != -1) {
						return;
					}
				break;
				case TYPE_WIRELESS:
					// The remote side sends one byte once the call is accepted.
					if (mWirelessSocket.getInputStream().read() != -1) {
						return;
					}
				break;
			}
			// End of stream without a byte means the remote side closed without answering.
			answered = null;
		} catch (IOException e) {
			answered = null;
		} finally {
			if (answered != null) {
				switch (answered.getType()) {
					case TYPE_BLUETOOTH:
						// The no-argument runnables are used because only the answering side
						// writes the accept byte.
						new Thread(new AudioRunnable()).start();
					break;
					case TYPE_WIRELESS:
						new Thread(new VideoRunnable()).start();
					break;
				}
			}
			// A short vibration marks the end of ringback on either outcome.
			if(mVibrator != null) {
				mVibrator.vibrate(100);
			}
			toneGenerator.stopTone();
			toneGenerator.release();
		}
		throw new CallIOException();
	}

	private void screen(boolean enabled) {
		// The screenLock view is an overlay shown while the screen is disabled, for example when
		// the proximity sensor reports the phone held to the ear.
		mScreenLock.setVisibility(enabled ? View.GONE : View.VISIBLE);
	}

	/**
	 * Resets the UI and the per-call media state on every call-state change; the accept and
	 * decline flags choose which buttons show.
	 */
	public void button(final boolean enabledAccept, final boolean enabledDecline) {
		mButtonAccept.setVisibility(enabledAccept ? View.VISIBLE : View.GONE);
		mButtonDecline.setVisibility(enabledDecline ? View.VISIBLE : View.GONE);

		// Always unregisters first, so the proximity listener is registered at most once and only
		// during a call.
		mSensorManager.unregisterListener(this);
		if (inCall()) {
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

			mButtonCamera.setVisibility(View.VISIBLE);
			mButtonLoud.setVisibility(View.VISIBLE);
			mButtonMute.setVisibility(View.VISIBLE);
		} else {
			mButtonCamera.setVisibility(View.GONE);
			mButtonLoud.setVisibility(View.GONE);
			mButtonMute.setVisibility(View.GONE);

			// Leaving a call uncovers the screen and counts as activity, so the next idle check
			// (message 6) does not finish the activity at once.
			screen(true);
			this.click();
		}
		mDeclineLongClicked = false;
		mCameraId = 0;

		// Every state change turns off mute, speakerphone, the camera and the decoder, so
		// accepting a call also starts from these defaults.
		this.mute(false);
		this.loud(false);
		this.encode(false);
		this.decode(false);
	}

	/**
	 * Ignores the flag and always stops the decoder.
	 */
	private void decode(boolean enabled) {
		decode(null);
	}

	private void ring(boolean enabled) {
		if (enabled) {
			if (mRingtone != null) {
				mRingtone.play();
			}
			if (mVibrator != null) {
				// Pattern starting at 0: a 200 ms buzz every 400 ms three times, then a 2000 ms
				// pause; repeat index 0 loops it until cancel().
				mVibrator.vibrate(new long[] {0, 200, 200, 200, 200, 200, 2000}, 0);
			}
			// Message 2 replays the ringtone every six seconds if it has stopped, for as long as
			// ringing lasts.
			mHandle.sendEmptyMessageDelayed(2, 6000);
		} else {
			if (mRingtone != null) {
				mRingtone.stop();
			}
			if (mVibrator != null) {
				mVibrator.cancel();
			}
			// Message 3 stops the ringtone and removes the pending message 2, ending the replay
			// loop.
			mHandle.sendEmptyMessage(3);
		}
	}

	private void click() {
		// Records user activity for the five-minute idle check in message 6.
		mClicked = true;
	}

	private void done() {
		try {
			// One ServiceConnection is used for both services; unbinding when it is not bound
			// throws IllegalArgumentException, which is ignored.
			unbindService(mServiceBind);
		} catch (final IllegalArgumentException e) {
		}
	}

	private void setup() {
		// Starting each service as well as binding keeps it running after onStop unbinds; with
		// flags 0 the bind itself does not create the service.
		startService(mBluetoothServiceIntent);
		bindService(mBluetoothServiceIntent, mServiceBind, 0);

		startService(mWirelessServiceIntent);
		bindService(mWirelessServiceIntent, mServiceBind, 0);
	}

	private boolean inCall() {
		synchronized (mInCall) {
			return mInCall.booleanValue();
		}
	}

	/**
	 * Records the row state, refreshes the list on the UI thread, and treats any resource above 0
	 * as being in a call; returns the previous flag.
	 */
	private boolean inCall(final AnyDevice device, final int resource) {
		synchronized (mInCall) {
			mInCallState = Pair.create(device, resource);
		}
		runOnUiThread(new ReloadRunnable(null));
		return inCall(resource > 0);
	}

	/**
	 * Sets the flag and returns the old value in one locked step, so inCall(true) is a
	 * test-and-set that returns true when a call was already active.
	 */
	private boolean inCall(final boolean incall) {
		synchronized (mInCall) {
			final boolean previous = mInCall.booleanValue();
			mInCall = Boolean.valueOf(incall);
			return previous;
		}
	}

	@Override
	public boolean onLongClick(final View view) {
		// A long click on decline arms the flag and then performs the click, so onClick carries
		// out the decline.
		click();
		switch (view.getId()) {
			case R.id.buttonDecline:
				mDeclineLongClicked = true;
				view.performClick();
			break;
		}
		return false;
	}

	public void onClick(final View view) {
		click();
		switch (view.getId()) {
			case R.id.buttonOpen:
				try {
					startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
				} catch (final ActivityNotFoundException e) {
				}
			break;
			case R.id.buttonScan:
				if (mBluetoothService != null) {
					mBluetoothService.startDiscovery();
				}
				if (mWirelessService != null) {
					mWirelessService.startDiscovery();
				}
			break;
			case R.id.buttonCamera:
				encode(!mButtonCamera.isSelected());
			break;
			case R.id.buttonLoud:
				loud(!mButtonLoud.isSelected());
			break;
			case R.id.buttonMute:
				mute(!mButtonMute.isSelected());
			break;
			// The runnable constructors write the accept byte before the thread starts; that byte
			// is what dial() on the calling side waits for, and a failed write skips starting the
			// thread.
			case R.id.buttonAccept:
				try {
					if (mWirelessSocket != null) {
						new Thread(new VideoRunnable(mWirelessSocket.getOutputStream())).start();
					} else {
						new Thread(new AudioRunnable(mBluetoothSocket.getOutputStream())).start();
					}
				} catch (IOException e) {
					// The link is closed, so the caller learns of it and the receiving thread ends the call.
					close();
				}
				button(false, true);
				ring(false);
			break;
			case R.id.buttonDecline:
				// A plain click on decline does nothing; only the click performed by onLongClick
				// hangs up.
				if (mDeclineLongClicked) {
					// Clearing the flag before closing makes a CallRunnable that fails afterwards
					// skip its own close; closing the sockets makes the receiving thread's read
					// fail so the call ends.
					inCall(false);
					close();
					button(false, false);
				}
			break;
			case R.id.screenLock:
				screen(!inCall());
			break;
		}
		// Any click cancels the 60-second answer timeout set in onNewIntent.
		mHandle.removeMessages(5);
	}

	private void loud(boolean enabled) {
		mAudioManager.setSpeakerphoneOn(enabled);
		mButtonLoud.setSelected(enabled);
	}

	private void mute(boolean enabled) {
		mAudioManager.setMicrophoneMute(enabled);
		mButtonMute.setSelected(enabled);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Kept, so that onServiceConnected can call back here with this intent.
		setIntent(intent);

		// The "one" extra marks a call not yet handled; it stays while a service is unbound, so
		// onServiceConnected can deliver the intent again, and it is removed once handled so a
		// second delivery does nothing.
		if (intent.hasExtra("one")) {
			final String action = intent.getAction();
			if (action != null) {
				if (BluetoothService.ACTION_CALL.equals(action)) {
					if (mBluetoothService == null) {
						return;
					}

					// The test-and-set refuses a second call, closing the service's pending
					// socket.
					if (inCall(true)) { // Не можем ответить - выходим.
						mBluetoothService.closeSocket();
						return;
					}

					mBluetoothSocket = mBluetoothService.getSocket();
					if (mBluetoothSocket == null) { // Не можем ответить - выходим.
						inCall(false);
						return;
					}
				} else if (WirelessService.ACTION_CALL.equals(action)) {
					if (mWirelessService == null) {
						return;
					}

					if (inCall(true)) { // Не можем ответить - выходим.
						mWirelessService.closeSocket();
						return;
					}

					mWirelessSocket = mWirelessService.getSocket();
					if (mWirelessSocket == null) { // Не можем ответить - выходим.
						inCall(false);
						return;
					}
				}
				intent.removeExtra("one");

				new Thread(new AnswerRunnable()).start();
				// Message 5 hangs up if no click happens within 60 seconds.
				mHandle.sendEmptyMessageDelayed(5, 60000);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The lock turns the screen on dimly when it is acquired, so an incoming call lights the
		// display.
		mWakeLock = powerManager.newWakeLock(
			PowerManager.SCREEN_DIM_WAKE_LOCK     |
			PowerManager.ACQUIRE_CAUSES_WAKEUP    |
			PowerManager.ON_AFTER_RELEASE         , getPackageName()
		);
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}

		final Intent intent = getIntent();
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				// An activity opened for a call exits with one Back press and finishes when the
				// call ends.
				if (BluetoothService.ACTION_CALL.equals(action)) {
					mExit = true;
				}
				if (WirelessService.ACTION_CALL.equals(action)) {
					mExit = true;
				}
			}
		}

		setContentView(R.layout.main);

		mWirelessServiceIntent = new Intent(this, WirelessService.class);
		mBluetoothServiceIntent = new Intent(this, BluetoothService.class);

		mServiceBind = new ServiceBind();

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
		mRingtone = RingtoneManager.getRingtone(this, uri);

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		mDeviceArrayAdapter = new DeviceAdapter(this);

		mHandle = new Handler(this);

		mBigView = (SurfaceView) findViewById(R.id.mainVideoSurfaceView);

		mPreView = (SurfaceView) findViewById(R.id.captureSurfaceView);
		ViewGroup.LayoutParams layoutParams = mPreView.getLayoutParams();
		// The preview starts at half the display in each dimension; preview() later sets its
		// height from the camera's aspect ratio.
		layoutParams.width = getWindowManager().getDefaultDisplay().getWidth() / 2;
		layoutParams.height = getWindowManager().getDefaultDisplay().getHeight() / 2;
		mPreView.setLayoutParams(layoutParams);
		// Draws the small preview surface above the big video surface.
		mPreView.setZOrderMediaOverlay(true);
		mPreView.getHolder().addCallback(this);

		mListView = (ListView) findViewById(R.id.mainListView);
		mListView.setAdapter(mDeviceArrayAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mChangeReceiver = new ChangeReceiver();

		final IntentFilter intentFilter = new IntentFilter();
		// Any phone state change finishes the activity through ChangeReceiver.
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);

		intentFilter.addAction(WirelessDevice.ACTION_FOUND);

		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mChangeReceiver, intentFilter);

		mButtonDecline = (LinearLayout) findViewById(R.id.buttonDecline);
		mButtonDecline.setOnLongClickListener(this);

		mButtonAccept = (LinearLayout) findViewById(R.id.buttonAccept);

		mButtonCamera = (ImageView) findViewById(R.id.buttonCamera);
		mButtonMute = (ImageView) findViewById(R.id.buttonMute);
		mButtonLoud = (ImageView) findViewById(R.id.buttonLoud);

		mButtonScan = (ImageView) findViewById(R.id.buttonScan);

		mButtonOpen = (ImageView) findViewById(R.id.buttonOpen);

		mScreenLock = (TextView) findViewById(R.id.screenLock);
		// First idle check after five minutes; message 6 then repeats it.
		mHandle.sendEmptyMessageDelayed(6, 300000);

		// Starts with no call buttons, which also hides the in-call controls.
		button(false, false);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Keeps the screen on while the window is attached.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Message 6 reposts itself, so the pending messages go with the activity.
		mHandle.removeCallbacksAndMessages(null);
		unregisterReceiver(mChangeReceiver);
		// Clears the call and closes both sockets, so any worker thread blocked on a read ends.
		inCall(false);
		button(false, false);
		close();
	}

	private void close() {
		try {
			if (mBluetoothSocket != null) {
				mBluetoothSocket.close();
			}
			if (mWirelessSocket != null) {
				mWirelessSocket.close();
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		click();
		// The test-and-set ignores taps on the list while a call is active.
		if (!inCall(true)) {
			new Thread(new CallRunnable(mDeviceArrayAdapter.getItem(position))).start();
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		click();
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		// The camera is released whenever the activity leaves the foreground.
		encode(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Services are bound in onStart and unbound in onStop.
		setup();
	}

	@Override
	protected void onStop() {
		super.onStop();
		done();
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_PROXIMITY:
				// A reading of 0 covers the screen; any other value uncovers it.
				screen(event.values[0] != 0.0f);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// A second Back within two seconds exits; message 1 re-arms the prompt.
		if (mExit) {
			super.onBackPressed();
		} else {
			mExit = true;
			mHandle.sendEmptyMessageDelayed(1, 2000);
			Toast.makeText(this, R.string.app_reallyExit, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean handleMessage(final android.os.Message message) {
		switch (message.what) {
			case 1:
				mExit = false;
			break;
			case 2:
				if (mRingtone != null && !mRingtone.isPlaying()) {
					mRingtone.play();
				}
				// Reposts itself, so the check repeats until message 3 removes it.
				mHandle.sendEmptyMessageDelayed(2, 6000);
			break;
			case 3:
				if (mRingtone != null && mRingtone.isPlaying()) {
					mRingtone.stop();
				}
				mHandle.removeMessages(2);
			break;
			case 4:
				setup();
			break;
			case 5:
				inCall(false);
				close();
				button(false, false);
			break;
			case 6:
				// Finishes only if no click arrived during the last five minutes and no call is
				// active; the flag is then cleared for the next period.
				if (mClicked == false && !inCall()) {
					finish();
				}
				mHandle.sendEmptyMessageDelayed(6, 300000);
				mClicked = false;
			break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Restarts the preview only when a camera is open and the surface has a nonzero size.
        if (mCamera != null && height != 0 && width != 0) {
            mCamera.startPreview();
        }
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {}

	/**
	 * Turning off stops the encoder, releases the camera, collapses the preview and sends a video
	 * OFF; turning on opens the next camera only while a Wi-Fi stream exists and no encoder is
	 * running.
	 */
	private void encode(boolean enabled) {
		if (enabled == false) {
			if (mThreadEncode != null) {
				mThreadEncode.interrupt();
				mThreadEncode = null;
			}
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
				preview(0);
			}
			try {
				// mThreadStream is null outside Wi-Fi calls, so the NullPointerException is caught
				// and the OFF is simply not sent.
				mThreadStream.addVideo(StreamControlType.OFF, 0, 0);
			} catch (InterruptedException e) {
			} catch (NullPointerException e) {
			}
			mCallbackBufferArray = null;
			mButtonCamera.setSelected(false);
		} else {
			if (mThreadEncode == null && mThreadStream != null) {
				try {
					// With two cameras, successive opens use camera 0, 1, 0 and so on.
					mCamera = Camera.open(mCameraId++ % Camera.getNumberOfCameras());
				} catch (RuntimeException e) {
					e.printStackTrace();
					return;
				}
				int width = 0, height = 0;

				Camera.Parameters p = mCamera.getParameters();
				// Вдруг камера не может в меньшее разрешение.
				for (Camera.Size s: p.getSupportedPreviewSizes()) {
					p.setPreviewSize(width = s.width, height = s.height);
					if (s.width < 500) { // Нам не надо все.
						break;
					}
				}
				mCamera.setParameters(p);
				mCamera.setDisplayOrientation(90);
				// With a 540-pixel preview width, 640x480 gives a preview height of
				// round(540*640/480) = 720, matching the 90-degree display rotation.
				preview(1.0f * width / height);
				try {
					mCamera.setPreviewDisplay(mPreView.getHolder());
				} catch (IOException e) {
					mCamera.release();
					mCamera = null;
					preview(0);
					return;
				}
				try {
					// The ON message carries the size before any frame, so the remote decode() can
					// allocate its bitmap and buffer.
					mThreadStream.addVideo(StreamControlType.ON, width, height);
				} catch (InterruptedException e) {
					mCamera.release();
					mCamera = null;
					preview(0);
					return;
				} catch (NullPointerException e) {
					mCamera.release();
					mCamera = null;
					preview(0);
					return;
				}
				// NV21 uses 12 bits per pixel, so 640x480 gives buffers of 640*480*12/8 = 460800
				// bytes.
				mCallbackBufferArray = new byte[2][width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
				for (byte[] b: mCallbackBufferArray) {
					mCamera.addCallbackBuffer(b);
				}
				mCamera.setPreviewCallbackWithBuffer(this);
				mThreadEncode = new ThreadEncode(this, width, height, 15, 1024);
				mThreadEncode.start();
				mButtonCamera.setSelected(true);
			}
		}
	}

	private void preview(float f) {
		ViewGroup.LayoutParams layoutParams = mPreView.getLayoutParams();
		// A factor of 0 gives a height of 0, which hides the preview.
		layoutParams.height = Math.round(layoutParams.width * f);
		mPreView.setLayoutParams(layoutParams);
	}

	/**
	 * Fits an fx by fy frame into a tx by ty view with its aspect kept, anchored at the top left:
	 * fx 480, fy 640 in a 1080x1920 view gives f 1.333 < t 1.778, so dy = round(1080*1.333) = 1440
	 * and the rect is 0,0,1080,1440.
	 */
	private Rect getRect(final int fx, final int fy, int tx, int ty) {
		int dx = tx;
		int dy = ty;
		final double f = fy * 1.0 / fx;
		final double t = ty * 1.0 / tx;
		if (f < t) {
			dy = (int) Math.round(tx * f);
		} else {
			dx = (int) Math.round(ty / f);
		}
		return new Rect(0, 0, dx, dy);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			// When no encoder is running or the hand-off is interrupted, the buffer goes straight
			// back to the camera so the preview keeps capturing.
			mThreadEncode.addFrame(data, camera);
		} catch (InterruptedException e) {
			camera.addCallbackBuffer(data);
		} catch (NullPointerException e) {
			camera.addCallbackBuffer(data);
		}
	}

	@Override
	public void onUpdateFrame(int w, int h) {}

	@Override
	public void onEncodeFrame(byte[] buffer) {
		try {
			// Encoded frames are dropped when the stream has ended and the field is null.
			mThreadStream.addVideo(buffer);
		} catch (InterruptedException e) {
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onDecodeFrame() {
		final SurfaceHolder holder = mBigView.getHolder();
		// lockCanvas returns null when the surface is unavailable, and the frame is skipped.
		final Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			try {
				// copyPixelsFromBuffer starts at the buffer's position and advances it, so the
				// position is reset for each frame.
				mForwardBuffer.position(0);
				mBitmap.copyPixelsFromBuffer(mForwardBuffer);
				canvas.drawBitmap(mBitmap, null, mRect, null);
			} catch (NullPointerException e) {
				// A null bitmap or buffer means the decoder stopped, so the view is cleared
				// instead.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public boolean onBenchmark(int total, float fps) {
		return total == 0;
	}

	private class AnswerRunnable implements Runnable {
		@Override
		public void run() {
			// Handles an incoming call on a worker thread: it shows accept and decline and starts
			// ringing, highlights the caller, blocks in call() or play() until the link ends, then
			// resets the UI.
			final AnyDevice device = getRemoteDevice();
			if (device != null) {
				runOnUiThread(new InterfaceRunnable(true, true));
				runOnUiThread(new ReloadRunnable(device));
				switch (device.getType()) {
					case TYPE_BLUETOOTH:
						call(device);
					break;
					case TYPE_WIRELESS:
						play(device);
					break;
				}
				runOnUiThread(new InterfaceRunnable(false, false));
			}
		}

		private AnyDevice getRemoteDevice() {
			// A Bluetooth socket takes precedence; with neither socket set, nothing is shown.
			return mBluetoothSocket != null ? new AnyDevice(mBluetoothSocket.getRemoteDevice()) : mWirelessSocket != null ? new AnyDevice(mWirelessSocket.getRemoteDevice()) : null;
		}
	}

	private class AudioRunnable implements Runnable {

		public AudioRunnable(final OutputStream outputStream) throws IOException {
			// Writes the accept byte on the caller's thread; an IOException here stops the
			// runnable from being created.
			outputStream.write(1);
		}

		public AudioRunnable() {
		}

		@Override
		public void run() {
			// Records and sends raw PCM over the Bluetooth socket until a read returns a negative
			// value or the socket fails; voice() decides which buffers go out, and the recorder is
			// released on every path.
			final AudioRecord audioRecord = new AudioRecord(VOICESOURCE, SAMPLERATE, CHANNEL_IN, ENCODING, BUFFSIZE);
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				int length = 0;
				byte[] buffer = null;
				try {
					audioRecord.startRecording();
					final OutputStream outputStream = mBluetoothSocket.getOutputStream();
					buffer = new byte[BUFFSIZE];
					while ((length = audioRecord.read(buffer, 0, BUFFSIZE)) >= 0) {
						if (voice(buffer, length, THRESHOLD, System.currentTimeMillis())) {
							outputStream.write(buffer, 0, length);
							outputStream.flush();
						}
					}
				} catch (IllegalStateException e) {
				} catch (NullPointerException e) {
				} catch (IOException e) {
				}
			}
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
				audioRecord.stop();
			}
			audioRecord.release();
		}
	}

	private class CallRunnable implements Runnable {
		private final AnyDevice mDevice;

		public CallRunnable(final AnyDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			// The pull drawable marks the row being dialled and sets the in-call flag; only
			// decline is shown until the call ends.
			inCall(mDevice, R.drawable.pull);
			try {
				runOnUiThread(new InterfaceRunnable(false, true));
				switch (mDevice.getType()) {
					case TYPE_BLUETOOTH:
						try {
							mBluetoothSocket = mDevice.createSocket(BluetoothService.WALKIE_TALKIE_UUID);
							mBluetoothSocket.connect();
							dial(mDevice);
						} catch (IOException e) {
							try {
								// The socket is closed here only if decline has not already ended
								// the call and closed it.
								if (inCall() && mBluetoothSocket != null) {
									mBluetoothSocket.close();
								}
							} catch (IOException g) {
							}
							mBluetoothSocket = null;
							// Clears the row highlight and the in-call flag; the finally block
							// still resets the buttons after this return.
							inCall(mDevice, 0);
							return;
						}
						call(mDevice);
					break;
					case TYPE_WIRELESS:
						try {
							// A NullPointerException is caught too, which covers an unbound Wi-Fi
							// service.
							mWirelessSocket = mDevice.createSocket(mWirelessService.getDevice());
							mWirelessSocket.connect();
							dial(mDevice);
						} catch (IOException | NullPointerException e) {
							try {
								if (inCall() && mWirelessSocket != null) {
									mWirelessSocket.close();
								}
							} catch (IOException g) {
							}
							mWirelessSocket = null;
							inCall(mDevice, 0);
							break;
						}
						play(mDevice);
					break;
				}
			} finally {
				runOnUiThread(new InterfaceRunnable(false, false));
			}
		}
	}

	private class ChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			apply(intent.getAction(), intent.getExtras());
		}

		/**
		 * Applies a broadcast to the device list and button animations, and ends every broadcast
		 * with a list refresh.
		 */
		private void apply(final String action, final Bundle bundle) {
			if (Intent.ACTION_USER_PRESENT.equals(action)) {
				unlocked();
			} else if (WirelessDevice.ACTION_FOUND.equals(action)) {
				final WirelessDevice wirelessDevice = bundle.getParcelable(WirelessDevice.EXTRA_DEVICE);
				AnyDevice anyDevice = new AnyDevice(wirelessDevice);
				// A Wi-Fi device found again keeps its list entry but takes the newly reported
				// socket address.
				final int position = mDeviceArrayAdapter.getPosition(anyDevice);
				if (position != -1) {
					mDeviceArrayAdapter.getItem(position).setSocketAddress(wirelessDevice.getSocketAddress());
				} else {
					mDeviceArrayAdapter.add(anyDevice);
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				final BluetoothDevice bluetoothDevice = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				AnyDevice anyDevice = new AnyDevice(bluetoothDevice);
				final int position = mDeviceArrayAdapter.getPosition(anyDevice);
				if (position == -1) {
					mDeviceArrayAdapter.add(anyDevice);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				animate(mButtonScan, R.anim.rotate);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				animate(mButtonScan, 0);
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				switch (bundle.getInt(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE)) {
					case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
						animate(mButtonOpen, R.anim.alpha);
					break;
					default:
						animate(mButtonOpen, 0);
					break;
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				switch (bundle.getInt(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
					case BluetoothAdapter.STATE_ON:
					break;
				}
			} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				// Any phone state change ends the activity, call included, through onDestroy.
				finish();
			}
			mDeviceArrayAdapter.notifyDataSetChanged();
		}
	}

	private class DeviceAdapter extends ArrayAdapter<AnyDevice> {
		public DeviceAdapter(final Context context) {
			super(context, R.layout.item, R.id.deviceAddress);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			final AnyDevice device = getItem(position);
			TextView textView;

			textView = (TextView) view.findViewById(R.id.deviceName);
			textView.setText(device.getName());

			textView = (TextView) view.findViewById(R.id.deviceAddress);
			textView.setText(device.getAddress());
			// The address colour shows the pairing state: green when bonded, blue while bonding,
			// red when not bonded.
			switch (device.getBondState()) {
				case BOND_BONDED:
					textView.setTextColor(getResources().getColor(R.color.holo_green_light));
					break;
				case BOND_BONDING:
					textView.setTextColor(getResources().getColor(R.color.holo_blue_light));
					break;
				case BOND_NONE:
					textView.setTextColor(getResources().getColor(R.color.holo_red_dark));
				break;
			}
			final ImageView icon = (ImageView) view.findViewById(R.id.deviceType);
			switch (device.getType()) {
				case TYPE_BLUETOOTH:
					icon.setImageResource(R.drawable.ic_bluetooth);
				break;
				case TYPE_WIRELESS:
					icon.setImageResource(R.drawable.ic_wireless);
				break;
			}
			// Read under the same lock the worker threads use when they write mInCallState.
			synchronized (mInCall) {
				if (mInCallState != null && mInCallState.first.equals(device)) {
					view.setBackgroundResource(mInCallState.second);
				} else {
					view.setBackgroundResource(0);
				}
			}
			return view;
		}
	}

	private class InterfaceRunnable implements Runnable {
		private final boolean mNeedDecline;
		private final boolean mNeedAccept;

		/**
		 * Note the parameter order: accept first, then decline.
		 */
		public InterfaceRunnable(boolean accept, boolean decline) {
			mNeedDecline = decline;
			mNeedAccept = accept;
		}

		@Override
		public void run() {
			// With both buttons hidden, an activity opened for a call finishes once the call ends.
			if (mNeedAccept == false && mNeedDecline == false && mExit) {
				finish();
			}
			button(mNeedAccept, mNeedDecline);
			// Ringing runs only while the accept button is shown.
			ring(mNeedAccept);
		}
	}

	private class ReloadRunnable implements Runnable {
		private final AnyDevice mDevice;

		public ReloadRunnable(final AnyDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			if (mDevice != null) {
				int position = mDeviceArrayAdapter.getPosition(mDevice);
				if (position == -1) {
					// The count taken before add is the index the new item gets, so the scroll
					// lands on it.
					position = mDeviceArrayAdapter.getCount();
					mDeviceArrayAdapter.add(mDevice);
				}
				mListView.smoothScrollToPosition(position);
			}
			mDeviceArrayAdapter.notifyDataSetChanged();
		}
	}

	private class ServiceBind implements ServiceConnection {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// Both services share this connection, so the component class name tells them apart.
			if (BluetoothService.class.getName().equals(name.getClassName())) {
				mBluetoothService = (BluetoothService.ListenBinder) service;
				// Brings the button animations in line with the adapter's current state and lists
				// bonded devices not yet shown.
				if (mBluetoothService.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					animate(mButtonOpen, R.anim.alpha);
				}
				if (mBluetoothService.isDiscovering()) {
					animate(mButtonScan, R.anim.rotate);
				}
				for (BluetoothDevice bluetoothDevice : mBluetoothService.getBondedDevices()) {
					AnyDevice anyDevice = new AnyDevice(bluetoothDevice);
					final int position = mDeviceArrayAdapter.getPosition(anyDevice);
					if (position == -1) {
						mDeviceArrayAdapter.add(anyDevice);
					}
				}
			} else if (WirelessService.class.getName().equals(name.getClassName())) {
				mWirelessService = (WirelessService.ListenBinder) service;
			}
			// Delivers the current intent again, so a call that arrived before this service was
			// bound is handled now.
			onNewIntent(getIntent());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			if (BluetoothService.class.getName().equals(name.getClassName())) {
				mBluetoothService = null;
			} else if (WirelessService.class.getName().equals(name.getClassName())) {
				mWirelessService = null;
			}
			// Message 4 runs setup() to restart and bind the services again.
			mHandle.sendEmptyMessage(4);
		}
	}

	private class VideoRunnable implements Runnable {

		public VideoRunnable(final OutputStream outputStream) throws IOException {
			outputStream.write(1);
		}

		public VideoRunnable() {
		}

		@Override
		public void run() {
			try {
				mThreadStream = new ThreadStream(mWirelessSocket.getOutputStream());
				mThreadStream.start();
				// Announces audio ON so the remote play() starts its track before any audio
				// payload arrives.
				mThreadStream.addAudio(StreamControlType.ON);
			} catch (InterruptedException e) {
				return;
			} catch (NullPointerException e) {
				return;
			}
			final AudioRecord audioRecord = new AudioRecord(VOICESOURCE, SAMPLERATE, CHANNEL_IN, ENCODING, BUFFSIZE);
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				int length = 0;
				LinkedBlockingQueue<byte[]> blockingQueue = new LinkedBlockingQueue<byte[]>();
				blockingQueue.add(new byte[BUFFSIZE]);
				blockingQueue.add(new byte[BUFFSIZE]);
				try {
					audioRecord.startRecording();
					byte[] buffer = null;
					while (true) {
						// The one-second poll timeout lets the loop notice a stream thread that
						// has died while no buffer is free.
						buffer = blockingQueue.poll(1, TimeUnit.SECONDS);
						if (buffer != null) {
							if ((length = audioRecord.read(buffer, 0, BUFFSIZE)) >= 0) {
								if (voice(buffer, length, THRESHOLD, System.currentTimeMillis())) {
									// A loud buffer is passed to the stream together with the
									// queue; a quiet one goes straight back to the queue for the
									// next read.
									mThreadStream.addAudio(buffer, length, blockingQueue);
								} else {
									blockingQueue.add(buffer);
								}
							} else {
								break;
							}
						} else {
							if (!mThreadStream.isAlive()) {
								break;
							}
						}
					}
				} catch (IllegalStateException e) {
				} catch (NullPointerException e) {
				} catch (InterruptedException e) {
				}
			}
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
				audioRecord.stop();
			}
			audioRecord.release();
			try {
				// Stops and waits for the stream thread before clearing the field, so no encoder
				// callback finds a half-stopped stream.
				mThreadStream.interrupt();
				mThreadStream.join();
			} catch (InterruptedException e) {
			} catch(NullPointerException e) {
			}
			mThreadStream = null;
		}
	}
}
