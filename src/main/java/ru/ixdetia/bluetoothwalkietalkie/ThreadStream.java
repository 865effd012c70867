/*
 * Serializes audio and video onto one OutputStream from a single writer thread. Callers queue
 * StreamFrames, and run writes each as a length-delimited StreamMessage header. Data frames follow
 * the header with the first length bytes of their payload. Audio data is throttled: a new payload
 * is queued only when no audio frame is still waiting, otherwise it goes straight back to the
 * caller's buffer pool. Video frames and control messages are always queued, and the thread ends
 * on interrupt or on the first write failure.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import ru.ixdetia.bluetoothwalkietalkie.Message.StreamMessage;
import ru.ixdetia.bluetoothwalkietalkie.Message.StreamMessage.StreamControlType;
import ru.ixdetia.bluetoothwalkietalkie.Message.StreamMessage.StreamType;

public class ThreadStream extends Thread {
	private class StreamFrame {
		private final Message.StreamMessage mMessage;
		private final byte[] mPayload;
		final LinkedBlockingQueue<byte[]> mQueue;

		public StreamFrame(StreamType type, byte[] payload, int length, LinkedBlockingQueue<byte[]> queue) {
			mMessage = StreamMessage.newBuilder().setType(type).setLength(length).build();
			mPayload = payload;
			mQueue = queue;
		}

		public StreamFrame(StreamType type, StreamControlType control) {
			mMessage = StreamMessage.newBuilder().setType(type).setControl(control).build();
			mPayload = null;
			mQueue = null;
		}

		public StreamFrame(StreamType type, StreamControlType control, int width, int height) {
			mMessage = StreamMessage.newBuilder().setType(type).setControl(control).setWidth(width).setHeight(height).build();
			mPayload = null;
			mQueue = null;
		}

		/**
		 * The payload returns to its pool queue in finally, so the buffer comes back even if the
		 * write throws. Video payloads have no pool and are not returned.
		 */
		public void writeTo(OutputStream stream) throws IOException {
			mMessage.writeDelimitedTo(stream);
			if (mPayload != null) {
				try {
					if (mMessage.hasLength()) {
						stream.write(mPayload, 0, mMessage.getLength());
					}
				} finally {
					if (mQueue != null) {
						mQueue.add(mPayload);
					}
				}
			}
		}

		public StreamType getType() {
			return mMessage.getType();
		}
	}

	/**
	 * Counts audio frames, control or data, that are queued but not yet taken by run.
	 */
	private final AtomicInteger mAudio = new AtomicInteger();
	private final LinkedBlockingQueue<StreamFrame> mQueue;
	final OutputStream mOutputStream;

	public ThreadStream(OutputStream stream) {
		super();
		if (stream == null) {
			throw new NullPointerException("Stream is null");
		}
		mQueue = new LinkedBlockingQueue<StreamFrame>();
		mOutputStream = stream;
	}

	public void addAudio(StreamControlType control) throws InterruptedException {
		mAudio.incrementAndGet();
		mQueue.put(new StreamFrame(StreamType.AUDIO, control));
	}

	public void addAudio(byte[] payload, int length, LinkedBlockingQueue<byte[]> queue) throws InterruptedException {
		if (isAlive() == false) {
			throw new InterruptedException("Thread is not alive");
		}

		// With any audio frame still pending, even a control frame, the new payload is skipped and
		// recycled at once.
		if (mAudio.get() == 0) {
			mAudio.incrementAndGet();
			mQueue.put(new StreamFrame(StreamType.AUDIO, payload, length, queue));
		} else {
			queue.add(payload);
		}
	}

	public void addVideo(StreamControlType control, int width, int height) throws InterruptedException {
		mQueue.put(new StreamFrame(StreamType.VIDEO, control, width, height));
	}

	public void addVideo(byte[] payload) throws InterruptedException {
		if (isAlive() == false) {
			throw new InterruptedException("Thread is not alive");
		}

		mQueue.put(new StreamFrame(StreamType.VIDEO, payload, payload.length, null));
	}

	@Override
	public void run() {
		Log.i("MediaStream", "beign");
		try {
			for (;;) {
				StreamFrame frame = mQueue.take();
				switch (frame.getType()) {
				case AUDIO:
					// Decremented when the frame is taken, before writing, so the next audio
					// payload can be queued while this one is being sent.
					mAudio.decrementAndGet();
					break;
				default:
					break;
				}
				frame.writeTo(mOutputStream);
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
		}
		Log.i("MediaStream", "end");
	}
}
