/*
 * Adapts a NativeSocket to InputStream. Reads go straight to the socket's receive calls, and close
 * closes the socket itself, so closing the stream ends the connection.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import java.io.IOException;
import java.io.InputStream;

public final class NativeInputStream extends InputStream {

	private final NativeSocket mNativeSocket;

	public NativeInputStream(NativeSocket aNativeSocket) {
		mNativeSocket = aNativeSocket;
	}

	@Override
	public void close() throws IOException {
		mNativeSocket.close();
	}

	/**
	 * The socket reports the end of the stream as 0 bytes received, which reads as -1.
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		final int length = mNativeSocket.receive(buffer, byteOffset, byteCount);
		// A 0-byte result for a non-empty request means end of stream and becomes -1; a 0-byte
		// request still returns 0.
		return length == 0 && byteCount > 0 ? -1 : length;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// Masks to 0..255 so that a received byte 0xFF is not confused with the -1 end marker.
		return 1 == mNativeSocket.receive(one) ? (one[0] & 0xFF) : -1;
	}

}
