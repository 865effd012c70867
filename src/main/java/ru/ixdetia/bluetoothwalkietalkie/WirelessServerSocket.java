/*
 * An IPv4 TCP listening socket whose accept wraps each new descriptor in a WirelessSocket.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import java.io.IOException;

public class WirelessServerSocket extends NativeSocket {
	public WirelessServerSocket() throws IOException {
		super(AF_INET, SOCK_STREAM, IPPROTO_TCP);
	}

	@Override
	public WirelessSocket accept() throws IOException {
		final int fd = accept(__fd, null, null, null);
		if (fd == -1) {
			throw new IOException("Accept failure");
		}
		final WirelessSocket socket = new WirelessSocket(fd);
		try {
			// If assume fails, the new socket is closed before rethrowing, so its descriptor is
			// not left open.
			socket.assume();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}
}
