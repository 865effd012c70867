/*
 * Java face of a native socket library, holding a raw descriptor in __fd. The factory methods
 * create AF_INET TCP or UDP sockets. bind, listen, accept, connect, send and receive wrap the
 * native calls and turn a failure result into an IOException. Address queries pass out-parameters
 * for the native side to fill: a 16-byte address buffer plus one-element int arrays for length and
 * port. Streams from getInputStream and getOutputStream share this socket, and closing either
 * stream closes it.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class NativeSocket {

	static {
		// Loads the library named net when the class initializes; every native method below
		// depends on it.
		System.loadLibrary("net");
	}
	
	/**
	 * Raw descriptor; -1 marks a socket that failed to open or has been closed.
	 */
	protected int __fd;

	public static NativeSocket createTCP() throws IOException {
		return new NativeSocket(AF_INET, SOCK_STREAM, IPPROTO_TCP);
	}
	
	public static NativeSocket createUDP() throws IOException {
		return new NativeSocket(AF_INET, SOCK_DGRAM, IPPROTO_UDP);
	}
	
	/**
	 * Trims the filled buffer to the reported length before building the address; for example, 4
	 * bytes for an IPv4 peer rather than all 16.
	 */
	private static SocketAddress getSocketAddress(byte[] address, int addressLength, int port) throws UnknownHostException {
		return new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOf(address, addressLength)), port);
	}
	
	/**
	 * Wraps a descriptor that is already open, such as the one accept returns.
	 */
	protected NativeSocket(int fd) {
		__fd = fd;
	}
	
	protected NativeSocket(int domain, int type, int protocol) throws IOException {
		__fd = socket(domain, type, protocol);
		if (-1 == __fd) throw new IOException("Socket failure");
	}
	
	/**
	 * A second close throws, because the first one sets the descriptor to -1.
	 */
	public synchronized void close() throws IOException {
		if (-1 == __fd) throw new IOException("Socket failure");

		close(__fd);
		__fd = -1;
	}
	
	public synchronized boolean isClosed() {
		return -1 == __fd;
	}

	/**
	 * Only the return code matters here, so no buffers are passed.
	 */
	public boolean isBound() {
		return 0 == getsockname(__fd, null, null, null);
	}
	
	public boolean isConnected() {
		return 0 == getpeername(__fd, null, null, null);
	}
	
	/**
	 * The setsockopt result is ignored, so these three setters never report a failure.
	 */
	public void setTcpNoDelay(boolean enable) {
		setsockopt(__fd, IPPROTO_TCP, TCP_NODELAY, enable ? 1 : 0);
	}

	public void setBroadcast(boolean enable) {		
		setsockopt(__fd, SOL_SOCKET, SO_BROADCAST, enable ? 1 : 0);
	}

	public void setReuseAddress(boolean enable) {
		setsockopt(__fd, SOL_SOCKET, SO_REUSEADDR, enable ? 1 : 0);
	}

	/**
	 * Returns null when the peer lookup fails or the filled length is not a valid address size.
	 */
	public InetAddress getInetAddress() {
		byte[] address = new byte[16];
		int[] addressLength = new int[1];
		int[] port = new int[1];
		
		InetAddress inetAddress = null;

		if (-1 != getpeername(__fd, address, addressLength, port)) {
			try {
				inetAddress = InetAddress.getByAddress(Arrays.copyOf(address, addressLength[0]));
			} catch (UnknownHostException e) {
				// NOP
			}
		}
		
		return inetAddress;
	}
	
	public SocketAddress getLocalSocketAddress() {
		byte[] address = new byte[16];
		int[] addressLength = new int[1];
		int[] port = new int[1];

		SocketAddress socketAddress = null;

		if (-1 != getsockname(__fd, address, addressLength, port)) {
			try {
				socketAddress = getSocketAddress(address, addressLength[0], port[0]);
			} catch (UnknownHostException e) {
				// NOP
			}
		}

		return socketAddress;
	}
	
	public int getLocalPort() {
		byte[] address = new byte[16];
		int[] addressLength = new int[1];
		int[] port = new int[1];
		
		// Port 0 signals that the lookup failed.
		return (-1 != getsockname(__fd, address, addressLength, port) ? port[0] : 0);
	}
	
	/**
	 * Passes no out-arrays, so the peer's address is not reported; the new wrapper owns the
	 * accepted descriptor.
	 */
	public NativeSocket accept() throws IOException {
		int fd = accept(__fd, null, null, null);
		if (-1 == fd) throw new IOException("Accept failure");
		return new NativeSocket(fd);
	}

	public void bind(InetSocketAddress socketAddress) throws IOException {
		if (-1 == bind(__fd, socketAddress.getAddress().getAddress(), socketAddress.getPort())) {
			throw new IOException("Bind failure");
		}		
	}

	/**
	 * timeout is passed to the native call as its millisecond argument.
	 */
	public void connect(InetSocketAddress socketAddress, int timeout) throws IOException {
		if (-1 == connect(__fd, socketAddress.getAddress().getAddress(), socketAddress.getPort(), timeout)) {
			throw new IOException("Connect failure");
		}
	}

	public void listen(int backlog) throws IOException {
		if (-1 == listen(__fd, backlog)) {
			throw new IOException("Listen failure");
		}
	}
	
	void receive(DatagramPacket datagramPacket) throws IOException {
		int[] port = new int[1];
		int[] addressLength = new int[1];
		byte[] address = new byte[16];
		// Receives into the packet's array from its offset, then sets the packet length to the
		// byte count and its source address from the filled out-arrays.
		int rv = recvfrom(
				__fd, 
				datagramPacket.getData(), datagramPacket.getOffset(), 
				address, addressLength, port);
		if (-1 == rv) {
			throw new IOException("Receive failure");
		}
		
		datagramPacket.setLength(rv);
		datagramPacket.setSocketAddress(getSocketAddress(address, addressLength[0], port[0]));
	}
	
	int receive(byte[] buffer) throws IOException {
		int rv = recv(__fd, buffer, 0, 0, buffer.length);
	    if (-1 == rv)  {
	    	throw new IOException("Receive failure");
	    }
	    
	    return rv;
	}

	int receive(byte[] buffer, int byteoffset, int length) throws IOException {
		// Returns the native count unchanged, so a 0 passes through for NativeInputStream to read
		// as end of stream.
		int rv = recv(__fd, buffer, 0, byteoffset, length);
	    if (-1 == rv)  {
	    	throw new IOException("Receive failure");
	    }
		return rv;
	}

	void send(DatagramPacket datagramPacket) throws IOException {
		// Sends only the packet's offset-to-offset+length slice, with MSG_NOSIGNAL, and treats any
		// short count as failure.
		int rv = sendto(
				__fd, 
				Arrays.copyOfRange(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getOffset() + datagramPacket.getLength()), MSG_NOSIGNAL, 
				datagramPacket.getAddress().getAddress(), datagramPacket.getPort());
		if (rv != datagramPacket.getLength()) 
		{
			throw new IOException("Send failure");
		}
	}
	
	void send(byte[] buffer) throws IOException {
		// A partial send counts as failure, even though some bytes may already have gone out.
		int rv = send(__fd, buffer, MSG_NOSIGNAL, 0, buffer.length);
		if (rv != buffer.length) throw new IOException("Send failure");
	}
	
	void send(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int rv = send(__fd, buffer, MSG_NOSIGNAL, byteOffset, byteCount);
		if (rv != byteCount) throw new IOException("Send failure");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof NativeSocket))
			return false;
		NativeSocket other = (NativeSocket) obj;
		// Identity rests on the descriptor number alone, so two wrappers of one descriptor are
		// equal; hashCode also derives only from __fd, which keeps the two consistent.
		if (__fd != other.__fd)
			return false;
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the descriptor when the wrapper is garbage collected without an explicit close.
		close(__fd);
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		// For example, descriptor 5 hashes to 36.
		return __fd + prime;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NativeSocket [__fd=");
		builder.append(__fd);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Does nothing, because sends go straight to the native call and no Java-side buffer exists.
	 */
	public void flush() {
		
	}

	/**
	 * Each call returns a new stream over this socket; closing any of them closes the socket.
	 */
	public InputStream getInputStream() {
		return new NativeInputStream(this);
	}

	public OutputStream getOutputStream() {
		return new NativeOutputStream(this);
	}

	/**
	 * The native bindings take the descriptor first; the wrappers above treat a -1 result as
	 * failure.
	 */
	protected static native int socket(int domain, int type, int protocol); 
	protected static native int close(int fd);
	protected static native int accept(int fd, byte[] address, int[] addressLength, int[] port);
	protected static native int bind(int fd, byte[] address, int port);
	protected static native int listen(int fd, int backlog);
	protected static native int connect(int fd, byte[] address, int port, int ms);
	protected static native int getsockname(int fd, byte[] address, int[] addressLength, int[] port);
	protected static native int getpeername(int fd, byte[] address, int[] addressLength, int[] port);
	protected static native int setsockopt(int fd, int level, int option, int value);
	protected static native int recv(int fd, byte[] buffer, int flags, int byteOffset, int byteCount);
	protected static native int recvfrom(int fd, byte[] buffer, int byteOffset, byte[] address, int[] addressLength, int[] port);
	protected static native int send(int fd, byte[] buffer, int flags, int byteOffset, int byteCount);
	protected static native int sendto(int fd, byte[] buffer, int flags, byte[] address, int port);

	/**
	 * Passed unchanged to the native calls as their domain, type, protocol, level, option and flag
	 * arguments.
	 */
	protected static final int AF_INET = 2;
	protected static final int SOCK_DGRAM = 2;
	protected static final int IPPROTO_UDP = 17;
	protected static final int SOCK_STREAM = 1;
	protected static final int IPPROTO_TCP = 6;
	protected static final int TCP_NODELAY = 1;
	protected static final int SOL_SOCKET = 0x0001;
	protected static final int SO_BROADCAST = 0x0006;
	protected static final int SO_REUSEADDR = 0x0002;
	protected static final int MSG_NOSIGNAL = 0x4000;

}
