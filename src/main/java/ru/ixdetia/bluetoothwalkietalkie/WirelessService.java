/*
 * Finds other devices on the local network and accepts incoming calls from them, all inside one
 * Android service. The discovery thread answers UDP queries from other hosts and reports each peer
 * it hears from as an ACTION_FOUND broadcast. The listen thread accepts TCP connections, queues
 * them in a shared set and opens MainActivity. Bound clients use ListenBinder to send query rounds
 * and to take one queued connection. Closing both sockets in onDestroy is what ends both threads.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs LAN peer discovery and incoming calls. A UDP discovery socket and a TCP server socket are
 * both bound to DEFAULT_PORT, which works because UDP and TCP ports are separate. The service
 * stops itself, and hands no binder to its clients, if there is no Wi-Fi MAC address or either
 * bind fails.
 */
public class WirelessService extends Service {
    public static final int DEFAULT_PORT = 63007;
    public static final int REPLY = 0;
    public static final int QUERY = 1;

    public static final String TYPE = "type";
    public static final String COUNT = "count";
    public static final String ADDRESS = "address";
    public static final String NAME = "name";
    public static final String PORT = "port";
    public static final String ACTION_CALL = "ru.ixdetia.bluetoothwalkietalkie.wireless.CALL";

    private String mHardwareAddress;
    private String mWirelessName;
    private Thread mListenThread;
    private Thread mDiscoverThread;
    private WirelessDiscoverSocket mDatagramSocket;
    private WirelessServerSocket mWirelessServerSocket;
    private WifiManager.MulticastLock mMulticastLock;
    private Set<WirelessSocket> mWirelessSocketSet;
    private Set<InterfaceAddress> mInterfaceAddresses;

    public WirelessService() {
    }

    /**
     * Sends its own QUERY carrying count when message is null; otherwise it resends the given
     * message, such as a received query already switched to REPLY. The address, name and port are
     * always overwritten with this device's values, so the peer learns how to reach this device.
     * The method is synchronized on the service, so sends from a discovery round and from a reply
     * never overlap. JSON and send errors are dropped.
     */
    private synchronized void sendDatagramPacket(JSONObject message, int count, SocketAddress address, int port) {
        try {
            if (message == null) {
                message = new JSONObject();
                message.put(TYPE, QUERY);
                message.put(COUNT, count);
            }

            message.put(ADDRESS, mHardwareAddress);
            message.put(NAME, mWirelessName);
            message.put(PORT, port);

            byte[] packet = message.toString().getBytes();

            DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length, address);

            if (mDatagramSocket != null)
                mDatagramSocket.send(datagramPacket);
        } catch (JSONException e) {
            // formatting error
        } catch (IOException e) {
            // send error
        }
    }

    /**
     * Broadcasts also come back to the sender, so the receive loop uses this to ignore packets
     * sent from any of this device's own interface addresses.
     */
    protected boolean findLocalAddress(InetAddress address) {
        synchronized (mInterfaceAddresses) {
            for (InterfaceAddress interfaceAddress : mInterfaceAddresses) {
                if (interfaceAddress.getAddress().equals(address))
                    return true;
            }

            return false;
        }
    }

    /**
     * Rebuilds the set from interfaces that are up and not loopback. It returns false when none
     * are found or the enumeration fails, and then startDiscovery sends nothing.
     */
    protected boolean resetLocalAddress() {
        synchronized (mInterfaceAddresses) {
            mInterfaceAddresses.clear();

            try {
                for (Enumeration<NetworkInterface> i = NetworkInterface.getNetworkInterfaces(); i.hasMoreElements(); ) {
                    NetworkInterface networkInterface = i.nextElement();
                    if (networkInterface.isUp() && !networkInterface.isLoopback())
                        mInterfaceAddresses.addAll(networkInterface.getInterfaceAddresses());
                }
            } catch (SocketException e1) {
                // not working
            }

            return !mInterfaceAddresses.isEmpty();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The listen thread starts only once the setup in onCreate has gone through.
        return mListenThread == null ? null : new ListenBinder();
    }

    public class ListenBinder extends Binder {
        /**
         * Runs on its own thread so the caller is not blocked. There are 10 rounds, 1 second
         * apart. Each round sends a QUERY with count 0 to 9 to every interface's broadcast address
         * on DEFAULT_PORT. Interfaces with no broadcast address, such as IPv6 ones, are skipped.
         */
        public void startDiscovery() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (resetLocalAddress()) {
                        int port = mWirelessServerSocket.getLocalPort();

                        for (int i = 0; i < 10; ++i) {
                            // Holding the lock for the whole round keeps resetLocalAddress from
                            // clearing the set while it is being iterated.
                            synchronized (mInterfaceAddresses) {
                                for (InterfaceAddress interfaceAddress : mInterfaceAddresses) {
                                    InetAddress broadcast =  interfaceAddress.getBroadcast();
                                    if (broadcast != null) {
                                        SocketAddress address = new InetSocketAddress(broadcast, DEFAULT_PORT);
                                        sendDatagramPacket(null, i, address, port);
                                    }
                                }
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // ignore exception
                            }
                        }
                    }
                }
            }).start();
        }

        public int getPort() {
            return mWirelessServerSocket.getLocalPort();
        }

        public String getAddress() {
            return mHardwareAddress;
        }

        public String getName() {
            return mWirelessName;
        }

        public WirelessDevice getDevice() {
            return new WirelessDevice(mWirelessName, mHardwareAddress, mWirelessServerSocket.getLocalSocketAddress());
        }

        /**
         * Takes one pending connection and returns it; which one comes out is not defined, because
         * the set is a HashSet. The finally block then closes and removes any others. For example,
         * if two calls were accepted before the activity asked, one is returned and the other is
         * hung up. The method returns null when nothing is queued.
         */
        public WirelessSocket getSocket() {
            try {
                synchronized (mWirelessSocketSet) {
                    if (!mWirelessSocketSet.isEmpty()) {
                        Iterator<WirelessSocket> i = mWirelessSocketSet.iterator();
                        WirelessSocket socket = i.next();
                        i.remove();

                        return socket;
                    }
                }
            } finally {
                closeSocket();
            }

            return null;
        }

        public void closeSocket() {
            synchronized (mWirelessSocketSet) {
                for (WirelessSocket socket : mWirelessSocketSet) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // ignore exception
                    }
                }

                mWirelessSocketSet.clear();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null)
                mHardwareAddress = wifiInfo.getMacAddress();
        }

        if (mHardwareAddress == null) {
            stopSelf();
            return;
        }

        mWirelessSocketSet = new HashSet<>();
        mInterfaceAddresses = new HashSet<>();

        try {
            mDatagramSocket = new WirelessDiscoverSocket();
            // Reuse and broadcast must be set before bind to take effect.
            mDatagramSocket.setReuseAddress(true);
            mDatagramSocket.setBroadcast(true);
            mDatagramSocket.bind(new InetSocketAddress(DEFAULT_PORT));

            mWirelessServerSocket = new WirelessServerSocket();
            mWirelessServerSocket.setReuseAddress(true);
            mWirelessServerSocket.setTcpNoDelay(true);
            mWirelessServerSocket.bind(new InetSocketAddress(DEFAULT_PORT));
            // The backlog of 5 bounds how many connections the kernel queues before accept takes
            // them.
            mWirelessServerSocket.listen(5);
        } catch (IOException e) {
            stopSelf();
            return;
        }

        mMulticastLock = wifiManager.createMulticastLock(getPackageName());
        // The multicast lock lets the Wi-Fi interface deliver group-addressed packets; it is held
        // until onDestroy.
        mMulticastLock.acquire();
        mWirelessName = Build.MODEL;

        mDiscoverThread = new Thread(new DiscoverRunnable());
        mDiscoverThread.start();

        mListenThread = new Thread(new ListenRunnable());
        mListenThread.start();

        Log.v("onCreate", "begin");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Closing the sockets first makes the blocked receive and accept calls throw. Each thread
        // then sees its socket closed and leaves its loop, so the joins below can return.
        super.onDestroy();

        if (mMulticastLock != null)
            mMulticastLock.release();
        if (mDatagramSocket != null) {
            try {
                mDatagramSocket.close();
            } catch (IOException e) {
                // ignore exception
            }
        }
        if (mWirelessServerSocket != null) {
            try {
                mWirelessServerSocket.close();
            } catch (IOException e) {
                // ignore exception
            }
        }

        if (mDiscoverThread != null) {
            try {
                mDiscoverThread.join();
            } catch (InterruptedException e) {
                // ignore exception
            }
        }

        if (mListenThread != null) {
            try {
                mListenThread.join();
            } catch (InterruptedException e) {
                // ignore exception
            }
            // Connections accepted but not taken by a call are closed too.
            new ListenBinder().closeSocket();
        }

        Log.v("onDestroy", "done");
    }

    private class ListenRunnable implements Runnable {

        @Override
        public void run() {
            // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP delivers
            // the call to an existing MainActivity on top instead of stacking a new one.
            Intent intent = new Intent(WirelessService.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(ACTION_CALL);
            intent.putExtra("one", 1);

            while (true) {
                try {
                    WirelessSocket socket = mWirelessServerSocket.accept();
                    // The socket is queued before the activity is started, so the activity can
                    // take it through getSocket.
                    synchronized (mWirelessSocketSet) {
                        mWirelessSocketSet.add(socket);
                    }

                    startActivity(intent);
                } catch (IOException e) {
                    // An error on a socket that is still open is skipped and the loop accepts
                    // again. Only a closed socket ends the thread.
                    if (mWirelessServerSocket.isClosed()) {
                        stopSelf();
                        break;
                    }
                }
            }
        }

    }

    private class DiscoverRunnable implements Runnable {

        @Override
        public void run() {
            int port = mWirelessServerSocket.getLocalPort();
            byte[] buf = new byte[1024];

            while (true) {
                // A new packet is built on each pass so that its length is reset to the full
                // buffer before every receive.
                DatagramPacket packet = new DatagramPacket(buf, buf.length);

                try {
                    mDatagramSocket.receive(packet);

                    if (!findLocalAddress(packet.getAddress())) {
                        String str = new String(packet.getData(), 0, packet.getLength());
                        JSONObject jsonObject = new JSONObject(str);

                        // Queries and replies both report their sender as a found device.
                        sendFoundBroadcast(jsonObject, packet.getAddress());

                        // A missing type reads as 0, which is REPLY. Replies and untyped packets
                        // are therefore never answered, which stops two hosts from replying to
                        // each other forever. A QUERY with count 3 goes back to its sender's
                        // address as a REPLY that still carries count 3.
                        if (jsonObject.optInt(TYPE) != REPLY) {
                            jsonObject.put(TYPE, REPLY);
                            sendDatagramPacket(jsonObject, 0, packet.getSocketAddress(), port);
                        }
                    }

                } catch (JSONException e) {
                    // ignore and continue
                } catch (IOException e) {
                    if (mDatagramSocket.isClosed()) {
                        stopSelf();
                        break;
                    }

                    // ignore and continue
                }
            }
        }

        /**
         * The peer's IP is taken from the packet source and its TCP port from the message. The
         * message must contain name, address and port, or nothing is sent.
         */
        private void sendFoundBroadcast(JSONObject jsonObject, InetAddress host) {
            if (jsonObject == null || host == null)
                return;

            try {
                final String name = jsonObject.getString(NAME);
                final String address = jsonObject.getString(ADDRESS);
                final int remotePort = jsonObject.getInt(PORT);
                // InetSocketAddress throws an unchecked exception for ports outside 0 to 65535,
                // and that exception is not caught here, so such ports are dropped first.
                if (remotePort < 0 || remotePort > 0xFFFF)
                    return;

                SocketAddress socketAddress = new InetSocketAddress(host, remotePort);

                WirelessDevice device = new WirelessDevice(name, address, socketAddress);

                Intent intent = new Intent(WirelessDevice.ACTION_FOUND);
                intent.putExtra(WirelessDevice.EXTRA_DEVICE, device);
                sendBroadcast(intent);
            } catch (JSONException e) {
                // ignore
            }
        }
    }
}
