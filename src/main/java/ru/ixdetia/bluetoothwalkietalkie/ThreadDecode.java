/*
 * Runs a native video decoder on its own thread. addFrame queues encoded frames, run takes and
 * decodes them one at a time, and native code reports each decoded frame through onDecodeFrame to
 * the CodecInterface. Interrupting the thread finalizes the decoder and ends it.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class ThreadDecode extends Thread {
	public interface CodecInterface {
		public void onDecodeFrame();
	}

	private final CodecInterface mInterface;
	private final LinkedBlockingQueue<byte[]> mQueue;
	private final int mWidth;
	private final int mHeight;
	private final Object mBuffer;
	private final int mRotate;
	private final int mThreshold;

	public ThreadDecode(CodecInterface iface, int width, int height, Object buffer, int rotate, int threshold) {
		super();
		mInterface = iface;
		mWidth = width;
		mHeight = height;
		mBuffer = buffer;
		mRotate = rotate;
		mThreshold = threshold;
		mQueue = new LinkedBlockingQueue<byte[]>();
	}

	public void addFrame(byte[] frame) throws InterruptedException {
		// Refuses frames before start or after run has ended. The queue is unbounded, so put does
		// not block.
		if (isAlive() == false) {
			throw new InterruptedException("Thread is not alive");
		}
		mQueue.put(frame);
	}

	@Override
	public void run() {
		Log.i("VideoDecode", "beign " + mWidth + "x" + mHeight + ", " + mRotate);
		try {
			if (decodeInitialize(mWidth, mHeight, mBuffer, mRotate) == 0) {
				try {
					for (;;) {
						// When mThreshold or more frames are still waiting, a frame is decoded
						// without drawing.
						decode(mQueue.take(), mQueue.size() < mThreshold);
					}
				} catch (InterruptedException e) {
					decodeFinalize();
				}
			}
		} catch (NoSuchMethodError e) {
		} finally {
			Log.i("VideoDecode", "end");
		}
	}

	// Called from native code
	@SuppressWarnings("unused")
	private void onDecodeFrame() {
		mInterface.onDecodeFrame();
	}
	
	private native int decodeInitialize(final int width, final int height, final Object buffer, final int rotate);
	private native int decodeFinalize();
	private native int decode(byte[] buffer, boolean draw);
}
