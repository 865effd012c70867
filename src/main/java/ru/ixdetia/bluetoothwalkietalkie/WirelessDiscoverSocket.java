/*
 * An IPv4 UDP datagram socket built on NativeSocket.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import java.io.IOException;

public class WirelessDiscoverSocket extends NativeSocket {
	protected WirelessDiscoverSocket() throws IOException {
		super(AF_INET, SOCK_DGRAM, IPPROTO_UDP);
	}
}
