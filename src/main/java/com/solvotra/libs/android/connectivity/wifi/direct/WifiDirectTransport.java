/*
 * Receives one payload over a Wi-Fi Direct group and answers it. When connection info first shows
 * a formed group it reports 0 and posts receive to handler, which listens on port as group owner
 * or otherwise connects to the owner's address at that port, reads once and hands the bytes to
 * every TransportCallback. Every status, 0 included, goes to both callback lists. acknowledge
 * writes "accepted" and closes the socket; stop closes the sockets, calls destroy and silences
 * later socket failures.
 */
package com.solvotra.libs.android.connectivity.wifi.direct;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import com.solvotra.libs.android.utils.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the network settings from the phone over Wi-Fi Direct. Statuses: 0 the P2P group formed,
 * 1 peer discovery failed, 2 the data socket failed, 3 Wi-Fi Direct not initialised.
 */
public class WifiDirectTransport extends WifiDirectTransmitter implements WifiLinkSource {
    public interface TransportCallback {
        void onStatus(int status);

        void onDataReceived(byte[] data, int length);
    }

    private final int port;

    /**
     * Copy-on-write lists let callbacks be added while another thread iterates them in report or
     * receive.
     */
    private final List<TransportCallback> transportCallbacks = new CopyOnWriteArrayList<>();
    private final List<LinkCallback> linkCallbacks = new CopyOnWriteArrayList<>();

    private ServerSocket serverSocket;
    private Socket socket;

    /**
     * Stays true while groups keep being reported, so repeated broadcasts for one group report 0
     * and start receive once.
     */
    private boolean groupFormed = false;
    /**
     * Volatile because receive reads it on another thread after stop sets it.
     */
    private volatile boolean stopped = false;

    public WifiDirectTransport(Context context, int port) {
        super(context);
        this.port = port;
        init();
    }

    public void addCallback(TransportCallback callback) {
        transportCallbacks.add(callback);
    }

    @Override
    public void addCallback(LinkCallback callback) {
        linkCallbacks.add(callback);
    }

    private void report(int status) {
        for (TransportCallback callback : transportCallbacks) {
            callback.onStatus(status);
        }
        for (LinkCallback callback : linkCallbacks) {
            callback.onResult(status);
        }
    }

    @Override
    protected void onError(int error) {
        report(error);
    }

    @Override
    protected void onConnectionInfo(final WifiP2pInfo info, WifiP2pGroup groupInfo) {
        if (info == null || !info.groupFormed) {
            groupFormed = false;
            return;
        }
        if (groupFormed) {
            return;
        }
        groupFormed = true;
        report(0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                receive(info);
            }
        });
    }

    @Override
    protected void onPeers(WifiP2pDeviceList list) {
    }

    private void receive(WifiP2pInfo info) {
        try {
            Socket dataSocket;
            if (info.isGroupOwner) {
                synchronized (this) {
                    // Assigned under the lock so a synchronized stop can close it, making accept
                    // throw and ending the wait.
                    serverSocket = new ServerSocket(port);
                }
                try {
                    dataSocket = serverSocket.accept();
                } finally {
                    // Closed after one accept, so only one peer is taken per formed group.
                    serverSocket.close();
                }
            } else {
                dataSocket = new Socket();
                dataSocket.connect(new InetSocketAddress(info.groupOwnerAddress, port));
            }
            synchronized (this) {
                socket = dataSocket;
            }

            byte[] buffer = new byte[4096];
            // One read only: the payload is whatever it returns, at most 4096 bytes, and -1 means
            // the peer closed without sending.
            int length = dataSocket.getInputStream().read(buffer);
            if (length < 0) {
                throw new EOFException("no data before the socket closed");
            }
            for (TransportCallback callback : transportCallbacks) {
                // The buffer is shared; only its first length bytes hold data.
                callback.onDataReceived(buffer, length);
            }
        } catch (IOException e) {
            Logger.e("data socket failed: " + e);
            // A failure caused by stop closing the sockets is not reported as 2.
            if (!stopped) {
                report(2);
            }
        }
    }

    @Override
    public synchronized void acknowledge() {
        // Nothing to answer before a socket exists or after it was closed, so a second call does
        // nothing.
        if (socket == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write("accepted\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Logger.e("failed to acknowledge: " + e);
        }
        // Runs also when the write failed, so the socket is released either way.
        closeSocket();
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Logger.e("failed to close socket: " + e);
        }
        socket = null;
    }

    @Override
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        closeSocket();
        destroy();
    }
}
