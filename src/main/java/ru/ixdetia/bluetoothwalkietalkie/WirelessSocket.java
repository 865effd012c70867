/*
 * A TCP stream socket for a call that also carries the device at each end. The caller's side
 * builds it from both devices, and connect() both connects and sends a length-delimited message
 * describing the local device. The accepting side wraps an accepted descriptor and calls assume()
 * to read that message, pairing it with the peer's actual IP.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import java.io.IOException;
import java.net.InetSocketAddress;

public class WirelessSocket extends NativeSocket {
    private WirelessDevice mLocalDevice;
    private WirelessDevice mRemoteDevice;

    public WirelessSocket(int fd) {
        super(fd);

        setTcpNoDelay(true);
    }

    public WirelessSocket(WirelessDevice device, WirelessDevice localDevice) throws IOException {
        super(AF_INET, SOCK_STREAM, IPPROTO_TCP);

        mRemoteDevice = device;
        mLocalDevice = localDevice;

        setTcpNoDelay(true);
    }

    public void connect() throws IOException {
        if (mRemoteDevice == null || mLocalDevice == null)
            throw new IOException("Device is null");

        InetSocketAddress socketAddress = mRemoteDevice.getInetSocketAddress();
        if (socketAddress == null)
            throw new IOException("Address is null");

        // The handshake is written only after the connection succeeds. Its port is the local
        // device's listening port, so the callee learns where to call back.
        connect(socketAddress, 5000);
        Message.WirelessDeviceMessage.newBuilder()
                .setAddress(mLocalDevice.getAddress())
                .setName(mLocalDevice.getName())
                .setPort(mLocalDevice.getInetSocketAddress().getPort())
                .build().writeDelimitedTo(getOutputStream());
    }

    /**
     * Blocks until one delimited message arrives, and must run before getRemoteDevice is used on
     * an accepted socket.
     */
    public void assume() throws IOException {
        mRemoteDevice = new WirelessDevice(Message.WirelessDeviceMessage.parseDelimitedFrom(getInputStream()), getInetAddress());
    }

    protected WirelessDevice getRemoteDevice() {
        return mRemoteDevice;
    }

    protected WirelessDevice getLocalDevice() {
        return mLocalDevice;
    }
}
