package com.solvotra.libs.android.connectivity.wifi.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.solvotra.libs.android.connectivity.stubs.LegacyHotspotWifiManager;
import com.solvotra.libs.android.connectivity.wifi.direct.WifiConfigParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HotspotProvisioningTest {
    /**
     * Upper bound for waiting on the server, both when connecting and when sending the config.
     */
    private static final long DEADLINE_MS = 40_000;
    private static final String HOTSPOT = System.getProperty("hotspot.address");

    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0200007f; // 127.0.0.2 (HOTSPOT), lowest byte first
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @Test
    public void hotspotTurnsOnWithConfigAndOff() {
        LegacyHotspotWifiManager legacy = new LegacyHotspotWifiManager(app);
        // Replaces the Wi-Fi service with LegacyHotspotWifiManager, which offers setWifiApEnabled;
        // hotspotSwitchMissingAnswersFalse keeps the default service and expects enable to fail.
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, legacy);
        legacy.setWifiEnabled(true);
        WifiConfiguration config = WifiConfigParser.toConfiguration("Device", "secret12", "WPA2");

        assertTrue(WifiHotspot.enable(app, config));
        assertTrue(WifiHotspot.isApEnabled(app));
        // The very object passed to enable reaches the hotspot switch.
        assertSame(config, legacy.getWifiApConfiguration());
        // Turning the hotspot on switches client Wi-Fi off, and turning it off switches client
        // Wi-Fi back on.
        assertFalse(legacy.isWifiEnabled());

        assertTrue(WifiHotspot.disable(app));
        assertFalse(WifiHotspot.isApEnabled(app));
        assertTrue(legacy.isWifiEnabled());
    }

    @Test
    public void hotspotSwitchMissingAnswersFalse() {
        // enable answers false rather than throwing when no hotspot switch exists.
        assertFalse(WifiHotspot.enable(app, new WifiConfiguration()));
        assertFalse(WifiHotspot.isApEnabled(app));
    }

    @Test
    public void serverRejectsBadLineThenJoinsNetworkThePhoneSends() throws Exception {
        int port = 45001;
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WifiHotspot.start(app, codes::add, received::add, port);
        try {
            // A line that isn't a config is answered reject, reported as 102 and still handed raw
            // to the data callback.
            assertEquals("reject", exchange(port, "not a config"));
            assertEquals(Integer.valueOf(102), codes.poll(5, TimeUnit.SECONDS));
            assertEquals("not a config", received.poll(5, TimeUnit.SECONDS));
            Thread.sleep(500); // the server listens again
            // Starting again while the first server runs must add no second listener.
            WifiHotspot.start(app, codes::add, received::add, port);
            assertNull(codes.poll(15, TimeUnit.SECONDS)); // a second server thread would fail to bind: 107

            WifiConfigSender phone = new WifiConfigSender(app, port);
            long end = System.currentTimeMillis() + DEADLINE_MS;
            boolean accepted = false;
            // Retries until accepted, since sendWifiConfig answers false while nothing listens
            // yet.
            while (!accepted && System.currentTimeMillis() < end) {
                accepted = phone.sendWifiConfig("Home", "secret12", "WPA2", "room 4");
            }
            assertTrue(accepted);
            // The data callback gets the JSON sent, customData included, in the order ssid, pwd,
            // type, customData.
            assertEquals("{\"ssid\":\"Home\",\"pwd\":\"secret12\",\"type\":\"WPA2\",\"customData\":\"room 4\"}",
                    received.poll(5, TimeUnit.SECONDS));

            WifiConfiguration added = awaitAddedNetwork(wifi);
            assertEquals("\"secret12\"", added.preSharedKey);
            // Adding the network reports nothing; only the join below yields 100.
            assertTrue(codes.isEmpty());
            sendWifiConnected(app, wifi, "Home");
            assertEquals(Integer.valueOf(100), codes.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees port 45001 even when an assertion fails.
            WifiHotspot.stop();
        }
    }

    @Test
    public void serverStoppedBeforeItListensNeverListens() throws Exception {
        HotspotServer server = new HotspotServer(app);
        server.start(45003, 1);
        Thread.sleep(4_000); // while it waits for an interface address
        server.stop();
        Thread.sleep(500);
        // Stopped while waiting, the server must never bind, so connecting is refused.
        assertThrows(ConnectException.class, () -> new Socket(HOTSPOT, 45003));

        server.start(45003, 1);
        server.stop();
        Thread.sleep(15_000);
        // Stopped straight after start, it stays unbound 15 seconds later too.
        assertThrows(ConnectException.class, () -> new Socket(HOTSPOT, 45003));
    }

    @Test
    public void senderNeedsAllArgumentsAndAListeningDevice() {
        WifiConfigSender phone = new WifiConfigSender(app, 45002);
        // A null password is rejected with IllegalArgumentException, while a null customData is
        // allowed and the send only fails because nothing listens on 45002.
        assertThrows(IllegalArgumentException.class, () -> phone.sendWifiConfig("Home", null, "WPA", null));
        assertFalse(phone.sendWifiConfig("Home", "secret12", "WPA", null));
    }

    @Test
    public void apConfigurationTakesPortsAbove1024AndAConfig() {
        WifiConfiguration config = new WifiConfiguration();
        assertEquals(1025, new ApConfiguration(1025, config).port);
        assertSame(config, new ApConfiguration(65535, config).wifiConfigutraion);
        // Ports 1025 to 65535 are accepted; 1024 and 65536 throw, and a null config throws
        // NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> new ApConfiguration(1024, config));
        assertThrows(IllegalArgumentException.class, () -> new ApConfiguration(65536, config));
        assertThrows(NullPointerException.class, () -> new ApConfiguration(8080, null));
    }

    /** Sends one line to the device once it listens, and returns its answer. */
    private static String exchange(int port, String line) throws Exception {
        try (Socket socket = connectWhenListening(InetAddress.getByName(HOTSPOT), port)) {
            // println with autoflush sends the line at once, newline included, and readLine then
            // waits for one line back.
            new PrintWriter(socket.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    /**
     * Only ConnectException, a refused connection, is retried, every 200 ms until DEADLINE_MS;
     * after that it is rethrown, and other failures propagate at once.
     */
    public static Socket connectWhenListening(InetAddress address, int port) throws Exception {
        long end = System.currentTimeMillis() + DEADLINE_MS;
        while (true) {
            try {
                return new Socket(address, port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Waits until the device has added a network, checks its SSID, and returns it. */
    public static WifiConfiguration awaitAddedNetwork(WifiManager wifi) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds, then needs exactly one network, so none or two
        // fail.
        long end = System.currentTimeMillis() + 10_000;
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        while (networks.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            networks = wifi.getConfiguredNetworks();
        }
        assertEquals(1, networks.size());
        assertEquals("\"Home\"", networks.get(0).SSID);
        return networks.get(0);
    }

    /** What the device gets when Wi-Fi has joined ssid. */
    public static void sendWifiConnected(Application app, WifiManager wifi, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Set first so a receiver reading getConnectionInfo on the broadcast sees this SSID.
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        // Runs the main looper until idle, so receivers have handled the broadcast when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
