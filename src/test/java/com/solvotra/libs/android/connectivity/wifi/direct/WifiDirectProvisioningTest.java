/*
 * Robolectric tests of Wi-Fi Direct provisioning with ShadowDiscoveringWifiP2pManager installed,
 * so each test can set the peers and a discovery failure. P2P state, peer and connection
 * broadcasts are faked and delivered by idling the main looper, a loopback ServerSocket or Socket
 * plays the phone, and the codes that WifiDirectConnector, ConnectionCodeMapper or
 * WifiDirectConnection report land in one queue. Tests that open sockets each use their own port,
 * from 45101 to 45104.
 */
package com.solvotra.libs.android.connectivity.wifi.direct;

import static com.solvotra.libs.android.connectivity.wifi.ap.HotspotProvisioningTest.awaitAddedNetwork;
import static com.solvotra.libs.android.connectivity.wifi.ap.HotspotProvisioningTest.connectWhenListening;
import static com.solvotra.libs.android.connectivity.wifi.ap.HotspotProvisioningTest.sendWifiConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.solvotra.libs.android.connectivity.stubs.ShadowDiscoveringWifiP2pManager;
import com.solvotra.libs.android.connectivity.wifi.ap.WifiData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDiscoveringWifiP2pManager.class)
public class WifiDirectProvisioningTest {
    /**
     * Gson leaves out null fields by default, so the payload holds ssid, pwd and type only.
     */
    private static final String CONFIG_JSON = new Gson().toJson(new WifiData("Home", "secret12", "WPA2", null));

    private Application app;
    private ShadowDiscoveringWifiP2pManager p2p;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty queue.
     */
    private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        p2p = Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    @Test
    public void deviceReceivesNetworkFromGroupOwnerAndJoinsIt() throws Exception {
        WifiDirectTransport transport = new WifiDirectTransport(app, 45101);
        WifiDirectConnector connector = new WifiDirectConnector(app, transport, codes::add);
        // Bound before the group forms, since the device, as a client, connects to the owner's
        // loopback address on this port.
        try (ServerSocket phone = new ServerSocket(45101, 1, InetAddress.getLoopbackAddress())) {
            WifiP2pDevice phoneDevice = new WifiP2pDevice();
            phoneDevice.deviceAddress = "02:00:00:00:00:01";
            // One peer for the shadow's discovery to report.
            p2p.setPeers(new WifiP2pDeviceList(new ArrayList<>(Collections.singletonList(phoneDevice))));
            sendP2pEnabled();
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            // The device joins as client, not owner, so it dials the phone's ServerSocket.
            sendGroupFormed(false);
            try (Socket socket = phone.accept()) {
                // The payload goes without a newline; the device's single read takes it and the
                // answer is one line.
                assertEquals("accepted", send(socket, CONFIG_JSON));
            }
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            assertEquals("\"secret12\"", awaitAddedNetwork(wifi).preSharedKey);
            // A join broadcast for another SSID must report nothing.
            sendWifiConnected(app, wifi, "Neighbour");
            assertNull(codes.poll());
            sendWifiConnected(app, wifi, "Home");
            // Only the join of the network from the payload reports 207.
            assertEquals(Integer.valueOf(207), codes.poll(5, TimeUnit.SECONDS));
        } finally {
            connector.stop();
        }
    }

    @Test
    public void groupOwnerAcceptsPhoneAndRejectsPayloadThatIsNotWifiData() throws Exception {
        WifiDirectTransport transport = new WifiDirectTransport(app, 45102);
        WifiDirectConnector connector = new WifiDirectConnector(app, transport, codes::add);
        try {
            sendGroupFormed(true);
            // As group owner the device opens its ServerSocket through handler, so connecting is
            // retried until it listens.
            try (Socket socket = connectWhenListening(InetAddress.getLoopbackAddress(), 45102)) {
                // Truncated JSON still draws accepted; the rejection shows only as code 206.
                assertEquals("accepted", send(socket, "{\"ssid\":"));
            }
            assertEquals(Integer.valueOf(206), codes.poll(5, TimeUnit.SECONDS));
        } finally {
            connector.stop();
        }
    }

    @Test
    public void discoveryFailureOrNoChannelEndsInTransportError() {
        WifiDirectTransport transport = new WifiDirectTransport(app, 45103);
        WifiDirectConnector connector = new WifiDirectConnector(app, transport, codes::add);
        p2p.setDiscoveryFailure(WifiP2pManager.BUSY);
        sendP2pEnabled();
        // A BUSY discovery failure ends in 208.
        assertEquals(Integer.valueOf(208), codes.poll());
        transport.channel = null; // as when init() could not initialise Wi-Fi Direct
        sendP2pEnabled();
        assertEquals(Integer.valueOf(208), codes.poll());
        // Each broadcast produced exactly one code; nothing else is queued.
        assertNull(codes.poll());
        connector.stop();
    }

    @Test
    public void codeMapperReportsAndAcknowledgesEachResultUntilStopped() throws Exception {
        WifiDirectTransport transport = new WifiDirectTransport(app, 45104);
        ConnectionCodeMapper mapper = new ConnectionCodeMapper(transport, codes::add);
        // Opens once the transport hands the payload to its callbacks, meaning the socket is set
        // and can be acknowledged.
        CountDownLatch read = new CountDownLatch(1);
        transport.addCallback(new WifiDirectTransport.TransportCallback() {
            @Override
            public void onStatus(int status) {
            }

            @Override
            public void onDataReceived(byte[] data, int length) {
                read.countDown();
            }
        });
        try (ServerSocket phone = new ServerSocket(45104, 1, InetAddress.getLoopbackAddress())) {
            sendGroupFormed(false);
            // The first formed-group broadcast yields 207 from the mapper.
            assertEquals(Integer.valueOf(207), codes.poll());
            sendGroupFormed(false);
            // A repeat for the same group is ignored, since the transport's groupFormed flag is
            // still set.
            assertNull(codes.poll());

            try (Socket socket = phone.accept()) {
                // println adds a newline; the read takes whatever arrives first.
                new PrintWriter(socket.getOutputStream(), true).println(CONFIG_JSON);
                assertTrue(read.await(5, TimeUnit.SECONDS));
                p2p.setDiscoveryFailure(WifiP2pManager.ERROR);
                sendP2pEnabled();
                // An ERROR discovery failure yields 201, and the mapper acknowledges it, so the
                // phone reads accepted.
                assertEquals(Integer.valueOf(201), codes.poll());
                assertEquals("accepted", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            }
        }
        mapper.stop();
        transport.stop();
        sendP2pEnabled();
        // Once mapper and transport are stopped, a P2P broadcast yields no code.
        assertNull(codes.poll());
    }

    @Test
    public void openNetworkHasNoKeyAndUnaddableNetworkFails() {
        WifiConfiguration open = WifiConfigParser.toConfiguration("Cafe", "", "NONE");
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // An open network never gets a preSharedKey, so it stays null.
        assertNull(open.preSharedKey);
        WifiConfiguration wpa = WifiConfigParser.toConfiguration("Home", "secret12", "WPA");
        assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(wpa.allowedProtocols.get(WifiConfiguration.Protocol.WPA));

        // Makes addNetwork fail, so connect reports state 2 at once, unmapped because the queue is
        // the listener itself.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAddNetworkFailure();
        new WifiDirectConnection(app, codes::add).connect(wpa);
        assertEquals(Integer.valueOf(2), codes.poll());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to registered receivers before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendP2pEnabled() {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    }

    private void sendGroupFormed(boolean groupOwner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = groupOwner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // The P2P info travels with a connected WIFI_P2P NetworkInfo.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    /** Writes what the phone sends and returns the device's answer. */
    private static String send(Socket socket, String payload) throws Exception {
        // Written without a newline and without closing, so the socket stays open for the answer
        // that readLine waits on.
        socket.getOutputStream().write(payload.getBytes("UTF-8"));
        return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }
}
