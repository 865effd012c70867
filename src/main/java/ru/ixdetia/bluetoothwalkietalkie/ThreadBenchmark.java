/*
 * Measures round-trip codec speed over a range of frame sizes. For each size it pushes synthetic
 * NV21 frames through a ThreadEncode and straight into a ThreadDecode, then times how long all
 * frames take to come back out as bitmap pixels. Only one frame is in flight at a time: each
 * encoded-frame callback feeds the decoder and queues the next raw frame. Each decoded-frame
 * callback counts down, and the last one wakes the waiting benchmark thread.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ThreadBenchmark extends Thread implements ThreadDecode.CodecInterface, ThreadEncode.CodecInterface {
	public interface CallBack {
		boolean onBenchmark(int length, float fps);
	};

	private Bitmap mBitmap;
	private ByteBuffer mBuffer;
	private byte[][] mFrame;
	private volatile int mIncoming;
	private volatile int mOutgoing;
	private Object mDone = new Object();

	private ThreadDecode mDecode;
	private ThreadEncode mEncode;

	private CallBack mCallBack;

	public ThreadBenchmark(CallBack callback) {
		mCallBack = callback;
	}

	public void run() {
		try {
			sleep(5000);
		} catch (InterruptedException e) {}

		Log.i("BENCHMARK", "begin");

		// Sizes run 1000, 900, and so on down to 200. Width is rounded down to a multiple of 16
		// and height is about two thirds of the size, so 1000 gives 992x656.
		for (int length = 1000; length > 100;) {

			final int width = length / 16 * 16;
			final int height = Math.round(length / 1.5f) / 16 * 16;
			final float fps = benchmark(width, height, 99);
			// Returning true from the callback stops the sweep early.
			if (mCallBack.onBenchmark(length, fps)) {
				break;
			}
			length -= 100;
		}

		// Sent whether the loop finished or the callback stopped it, and marks the end of the
		// sweep.
		mCallBack.onBenchmark(0, 0f);

		Log.i("BENCHMARK", "end");
	}

	private float benchmark(final int width, final int height, final int frames) {
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mBuffer = ByteBuffer.allocateDirect(width * height * 4);
		mDecode = new ThreadDecode(this, width, height, mBuffer, 90, frames + 1);
		mDecode.start();
		mEncode = new ThreadEncode(this, width, height, frames, 1024);
		mEncode.start();
		// Two NV21 buffers of 12 bits per pixel are filled differently and sent alternately, so
		// consecutive frames differ.
		mFrame = new byte[2][width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
		Arrays.fill(mFrame[0], (byte) 0xAA);
		Arrays.fill(mFrame[1], (byte) 0x00);

		mIncoming = mOutgoing = frames;

		long timeBegin = System.currentTimeMillis();
		try {
			mEncode.addFrame(mFrame[mOutgoing % 2], null);
		} catch (InterruptedException e) {}
		synchronized (mDone) {
			try {
				// Waits until the last frame is decoded, which may be before the wait begins.
				while (mOutgoing > 0) {
					mDone.wait();
				}
			} catch (InterruptedException e) {}
		}
		long timeEnd = System.currentTimeMillis();

		mDecode.interrupt();
		mEncode.interrupt();
		mDecode = null;
		mEncode = null;
		mBitmap = null;
		mFrame = null;
		mBuffer = null;

		// Frames per second from elapsed milliseconds, e.g. 99 frames in 3300 ms gives 30.
		return 1000f * frames / (timeEnd - timeBegin);
	}

	@Override
	public void onDecodeFrame() {
		// copyPixelsFromBuffer reads from the buffer's position and moves it, so the buffer is
		// rewound before each copy.
		mBuffer.position(0);
		mBitmap.copyPixelsFromBuffer(mBuffer);
		synchronized (mDone) {
			if (--mOutgoing == 0) {
				mDone.notify();
			}
		}
	}

	@Override
	public void onUpdateFrame(int framerate, int bitrate) {
	}

	@Override
	public void onEncodeFrame(byte[] data) {
		try {
			mDecode.addFrame(data);
		} catch (InterruptedException e) {}
		synchronized (mDone) {
			if (--mIncoming == 0) {
				return;
			}
		}
		try {
			mEncode.addFrame(mFrame[mIncoming % 2], null);
		} catch (InterruptedException e) {}
	}
}
