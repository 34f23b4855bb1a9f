/*
 * Runs a TCP listener on a background thread that waits for one JSON line describing Wi-Fi
 * credentials, answers "accepted" or "reject", and on success hands the parsed SSID, password and
 * type to WifiClientConnector. start reaches startServer, whose thread binds to the first suitable
 * IPv4 interface address, or to the default address once address lookups give up, and reports
 * failures through the status callback as numeric codes. The started and stopRequested flags are
 * shared between the caller's thread and the accept thread. stop closes the socket so that a
 * blocked accept returns.
 */
package com.solvotra.libs.android.connectivity.wifi.ap;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solvotra.libs.android.connectivity.ConnectionStatusCallback;
import com.solvotra.libs.android.connectivity.DataReceiveCallback;
import com.solvotra.libs.android.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;

class HotspotServer {
    /**
     * parseConfig fills this in SSID, password, type order, and the whole array is passed to
     * WifiClientConnector.connect.
     */
    private String[] credentials;

    private ServerSocket serverSocket;

    private DataReceiveCallback dataCallback;

    @SuppressWarnings("FieldCanBeLocal")
    private static String defaultAddress = System.getProperty("hotspot.address", "192.168.43.1");

    /**
     * Static, so every HotspotServer instance shares it; it holds the thread started last, which
     * is the one shutdown interrupts and clears.
     */
    private static Thread acceptThread = null;

    /**
     * started stops a second accept thread from being launched; stopRequested ends the accept loop
     * after a successful configuration or on shutdown.
     */
    private AtomicBoolean started, stopRequested;

    private Context context;

    private ConnectionStatusCallback statusCallback;

    /**
     * Number of BindException failures the accept loop tolerates before it gives up; other
     * failures do not count against it.
     */
    int retryCount = 10;

    public HotspotServer(Context context) {
        this.context = context;
        started = new AtomicBoolean(false);
        stopRequested = new AtomicBoolean(false);
        credentials = new String[3];
    }

    /**
     * Positions 0, 1 and 2 map to themselves, and any other value logs a warning and returns -1;
     * every call in this class passes 0 to 2.
     */
    private int toSequenceIndex(int position) {
        int sequence = -1;
        switch (position) {
            case 0:
                sequence = 0;
                break;
            case 1:
                sequence = 1;
                break;
            case 2:
                sequence = 2;
                break;
            default:
                Logger.w("Unexpected sequence received: " + position);
                break;
        }

        return sequence;
    }

    /**
     * Returns true only when the line is non-empty and decodes into WifiData with non-null ssid,
     * pwd and type; malformed JSON or a missing field throws inside the try and yields false. One
     * backslash is stripped from each value wherever it occurs, so a value a\b becomes ab.
     */
    private boolean parseConfig(String config) {
        boolean success = false;
        if (!TextUtils.isEmpty(config)) {
            try {
                Gson gson = new Gson();
                WifiData data = gson.fromJson(config, WifiData.class);
                credentials[toSequenceIndex(0)] = data.ssid.replace("\\","");
                credentials[toSequenceIndex(1)] = data.pwd.replace("\\","");
                credentials[toSequenceIndex(2)] = data.type.replace("\\","");
                success = true;
            } catch (Exception e) {
                Logger.e("ERROR: arguments format error");
            }
        } else {
            Logger.e("ERROR: arguments is null");
        }

        return success;
    }

    /**
     * Synchronized with shutdown so the started flag and acceptThread change together; while
     * started is true a call does nothing, so the port and backlog of a second start are ignored
     * until the loop ends.
     */
    private synchronized void startServer(final int port, final int backlog) {
        if (!started.get()) {
            started.set(true);
            stopRequested.set(false);
            acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Fixed 3-second delay before the first address lookup; if interrupted,
                        // the thread logs it and carries on.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    String ip = defaultAddress;
                    // Allows up to five 2-second waits, about 10 seconds, for an interface address
                    // before the loop falls back to ip.
                    int retryAddressCount = 5;

                    // A local copy, so bind retries count down without changing the field that
                    // later starts read.
                    int retryCount = HotspotServer.this.retryCount;
                    while (!stopRequested.get() && retryCount > 0) {

                        // Wait for the interface address; once the retries are used up, ip stays the default hotspot address
                        String localAddr;
                        try {
                            localAddr = getLocalAddress();

                            // The post-decrement checks before it subtracts: starting at 5 it
                            // permits waits at 5, 4, 3, 2 and 1, and the sixth null result falls
                            // through with ip unchanged.
                            if (localAddr == null && retryAddressCount-- > 0) {
                                Logger.d("waiting for wifi addr ready ...");
                                Thread.sleep(2000L);
                                continue;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt during the wait jumps back to the loop test, where a
                            // stop request set by shutdown ends the loop.
                            continue;
                        } catch (SocketException e) {
                            e.printStackTrace();
                            // Keeps the current ip when the interface list cannot be read.
                            localAddr = ip;
                        }
                        if (localAddr != null) {
                            ip = localAddr;
                        }

                        BufferedReader reader;
                        PrintWriter writer;

                        try {
                            InetAddress localAddress = InetAddress.getByName(ip);

                            // A new socket is created on each pass, and the finally block closes
                            // it so the next pass can bind the same port again.
                            serverSocket = new ServerSocket(port, backlog, localAddress);
                            Logger.d("server socket created, waiting for incoming connection ...");
                            // Blocks until a client connects; closing serverSocket from shutdown
                            // makes accept throw, which lands in the IOException branch.
                            Socket clientSocket = serverSocket.accept();

                            reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                            writer = new PrintWriter(clientSocket.getOutputStream(), true);
                            Logger.d("client is coming, waiting for data ...");

                            // Only the first line is read; it is null if the client closes without
                            // sending anything, and parseConfig treats that as empty.
                            String input = reader.readLine();
                            Logger.d("WiFi AP data from client received");

                            // The raw line reaches the data callback before validation, so the
                            // callback also sees lines that are then rejected.
                            if (dataCallback != null) {
                                dataCallback.onReceiveData(input);
                            }

                            boolean valid = parseConfig(input);

                            if (valid) {
                                Logger.d("Config data format is correct, accepted");
                                writer.println("accepted");
                                writer.flush();
                                WifiClientConnector connector = new WifiClientConnector(context);
                                connector.connect(credentials, statusCallback);
                                // Ends the loop after this pass, so only one successful
                                // configuration is applied per start.
                                stopRequested.set(true);
                            } else {
                                Logger.d("Config data format is wrong, reject");

                                writer.println("reject");
                                writer.flush();
                                // After a reject the loop runs again and listens for another
                                // client, because retryCount is not decremented here.
                                if (statusCallback != null) {
                                    statusCallback.onConnectionCompleted(102);
                                }
                            }

                            clientSocket.close();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                            if (statusCallback != null) {
                                statusCallback.onConnectionCompleted(106);
                            }
                        } catch (BindException e) {
                            e.printStackTrace();
                            if (statusCallback != null) {
                                statusCallback.onConnectionCompleted(107);
                            }
                            // Only bind failures use up a retry: starting from 10, the tenth
                            // BindException ends the loop, while the other exceptions leave the
                            // count unchanged and the loop binds again.
                            retryCount--;
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (statusCallback != null) {
                                statusCallback.onConnectionCompleted(113);
                            }
                        } finally {
                            closeServerSocket();
                        }
                    }

                    // Cleared so that a later start can launch a new thread.
                    started.set(false);
                }
            });

            acceptThread.start();
        }
    }

    /**
     * Sets stopRequested before closing the socket, so the accept loop, woken by the close, sees
     * the flag in its loop test and exits instead of binding again.
     */
    private synchronized void shutdown() {
        started.set(false);
        stopRequested.set(true);

        closeServerSocket();

        if (acceptThread != null) {
            acceptThread.interrupt();
            acceptThread = null;
        }
    }

    /**
     * Synchronized because both shutdown and the accept thread's finally block call it; a null or
     * already closed socket is skipped.
     */
    private synchronized void closeServerSocket() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first IPv4 address (four address bytes) of an interface that is up, has a
     * hardware address, and is not loopback, virtual or point-to-point; returns null when none
     * qualifies. Interfaces are checked in the order getNetworkInterfaces gives them.
     */
    private String getLocalAddress() throws SocketException {
        String addr = null;

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

        while (interfaces.hasMoreElements()) {
            NetworkInterface netif = interfaces.nextElement();

            if (netif == null) {
                continue;
            }

            if (netif.isLoopback()) {
                continue;
            }

            if (netif.isVirtual()) {
                continue;
            }

            if (!netif.isUp()) {
                continue;
            }

            if (netif.isPointToPoint()) {
                continue;
            }

            byte[] mac = netif.getHardwareAddress();
            if (mac == null) {
                continue;
            }

            Enumeration<InetAddress> addresses = netif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address.getAddress().length == 4) {
                    addr = address.getHostAddress();
                    break;
                }
            }

            if (addr != null) {
                break;
            }
        }

        return addr;
    }

    /**
     * Returns this so that start can be chained onto it.
     */
    public HotspotServer setStatusCallback(ConnectionStatusCallback callback) {
        statusCallback = callback;
        return this;
    }

    public void stop() {
        shutdown();
    }

    public void start(int port, int backlog) {
        startServer(port, backlog);
    }

    public void setDataCallback(DataReceiveCallback callback) {
        dataCallback = callback;
    }
}
