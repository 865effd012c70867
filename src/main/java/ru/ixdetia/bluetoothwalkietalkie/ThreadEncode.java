/*
 * Runs a native video encoder on its own thread. addFrame queues raw frames, each optionally tied
 * to the Camera that filled it, and run encodes them one at a time. Native code hands each encoded
 * result back through onEncodeFrame to the CodecInterface. Interrupting the thread finalizes the
 * encoder and ends it.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.hardware.Camera;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class ThreadEncode extends Thread {
	public interface CodecInterface {
		public void onUpdateFrame(int framerate, int bitrate);
		public void onEncodeFrame(byte[] frame);
	}

	/**
	 * Pairs a raw buffer with its source camera so the buffer can be given back once it is
	 * encoded.
	 */
	private class CameraFrame {
		private final byte[] mFrame;
		private final Camera mCamera;
		public CameraFrame(byte[] frame, Camera camera) {
			mFrame = frame;
			mCamera = camera;
		}
		/**
		 * addCallbackBuffer lets the camera fill the buffer again. With a null camera, as the
		 * benchmark passes, nothing happens.
		 */
		public void release() {
			if (mCamera != null) {
				mCamera.addCallbackBuffer(mFrame);
			}
		}
	}

	private final CodecInterface mInterface;
	private final LinkedBlockingQueue<CameraFrame> mQueue;
	private final int mWidth;
	private final int mHeight;
	private int mFramerate;
	private int mBitrate;
	private long mTimestamp;

	public ThreadEncode(CodecInterface iface, int width, int height, int framerate, int bitrate) {
		super();
		mInterface = iface;
		mWidth = width;
		mHeight = height;
		mFramerate = framerate;
		mBitrate = bitrate;
		mQueue = new LinkedBlockingQueue<CameraFrame>();
	}

	public void addFrame(byte[] frame, Camera camera) throws InterruptedException {
		// Refuses frames before start or after run has ended. The queue is unbounded, so put does
		// not block.
		if (isAlive() == false) {
			throw new InterruptedException("Thread is not alive");
		}
		mQueue.put(new CameraFrame(frame, camera));
	}

	@Override
	public void run() {
		Log.i("VideoEncode", "beign " + mWidth + "x" + mHeight + ", " + mFramerate + ", " + mBitrate);
		try {
			if (encodeInitialize(mWidth, mHeight, mFramerate, mBitrate) == 0) {
				mTimestamp = System.currentTimeMillis();

				try {
					for (;;) {
						CameraFrame frame = mQueue.take();
						encode(frame.mFrame);
						// Released only after encode returns, so the camera cannot refill the
						// buffer while it is being encoded.
						frame.release();
					}
				} catch (InterruptedException e) {
					encodeFinalize();
				}
			}
		} catch (NoSuchMethodError e) {
		} finally {
			Log.i("VideoEncode", "end");
		}
	}

	// Called from native code
	private void onEncodeFrame(byte[] encoded) {
		mInterface.onEncodeFrame(encoded);
	}

	private native int encodeInitialize(final int width, final int height, final int framerate, final int bitrate) throws NoSuchMethodError;
	private native int encodeFinalize();
	private native int encode(byte[] buffer);
}
