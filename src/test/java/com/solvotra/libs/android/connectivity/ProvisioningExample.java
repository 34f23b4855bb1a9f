package com.solvotra.libs.android.connectivity;

import static com.solvotra.libs.android.connectivity.wifi.ap.HotspotProvisioningTest.awaitAddedNetwork;
import static com.solvotra.libs.android.connectivity.wifi.ap.HotspotProvisioningTest.sendWifiConnected;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;

import com.solvotra.libs.android.connectivity.stubs.LegacyHotspotWifiManager;
import com.solvotra.libs.android.connectivity.wifi.ap.WifiConfigSender;
import com.solvotra.libs.android.connectivity.wifi.ap.WifiHotspot;
import com.solvotra.libs.android.connectivity.wifi.direct.WifiConfigParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The README's example, run with {@code mvn -B test -Dtest=ProvisioningExample}: a device opens its
 * hotspot (on the stand-in WifiManager) and its config server, a phone sends it the home network,
 * and the device joins that network. Robolectric plays both sides and the network.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningExample {
    @Test
    public void provisionOverHotspot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LegacyHotspotWifiManager wifi = new LegacyHotspotWifiManager(app);
        // The legacy manager is registered as the app's Wi-Fi service so code fetching it from the
        // context gets the hotspot switch.
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, wifi);

        // Device: hotspot on, then the config server on port 45200.
        WifiHotspot.enable(app, WifiConfigParser.toConfiguration("Device-Setup", "setup123", "WPA2"));
        System.out.println("device: hotspot on: " + WifiHotspot.isApEnabled(app));
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        // Status codes queue up in codes; received data is only printed.
        WifiHotspot.start(app, codes::add, data -> System.out.println("device: received " + data), 45200);

        // Phone: on the device's hotspot, whose gateway is the device (here 127.0.0.2).
        DhcpInfo dhcp = new DhcpInfo();
        // The address is stored lowest byte first: 0x0200007f is 127.0.0.2.
        dhcp.gateway = 0x0200007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiConfigSender phone = new WifiConfigSender(app, 45200);
        boolean accepted = false;
        // This tries up to 100 times, 500 ms apart (about 50 s), because sendWifiConfig returns
        // false until the device's server listens and accepts.
        for (int tries = 0; !accepted && tries < 100; tries++) {
            accepted = phone.sendWifiConfig("Home", "secret12", "WPA2", "kitchen");
            Thread.sleep(accepted ? 0 : 500);
        }
        System.out.println("phone: device accepted the network: " + accepted);

        // Device: the network it added comes up.
        System.out.println("device: joining " + awaitAddedNetwork(wifi).SSID);
        // The device reports only after Wi-Fi joins Home, which this simulates.
        sendWifiConnected(app, wifi, "Home");
        // poll gives null if no code arrives within 5 s.
        System.out.println("device: status " + codes.poll(5, TimeUnit.SECONDS) + " (100: joined)");
        WifiHotspot.stop();
    }
}
