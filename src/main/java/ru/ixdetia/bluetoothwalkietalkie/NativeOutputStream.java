/*
 * Adapts a NativeSocket to OutputStream. Each write is one socket send that throws unless every
 * byte went out, and close closes the shared socket.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import java.io.IOException;
import java.io.OutputStream;

public final class NativeOutputStream extends OutputStream {

	final NativeSocket mNativeSocket;
	
	public NativeOutputStream(NativeSocket aNativeSocket) {
		mNativeSocket = aNativeSocket;
	}

	@Override
	public void close() throws IOException {
		mNativeSocket.close();
	}

	@Override
	public void flush() throws IOException {
		mNativeSocket.flush();
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		mNativeSocket.send(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		mNativeSocket.send(buffer, offset, count);
	}

	@Override
	public void write(int oneByte) throws IOException {
		// Only the low 8 bits of oneByte are sent, as the OutputStream contract requires.
		mNativeSocket.send(new byte[] { (byte)oneByte });
	}

}
