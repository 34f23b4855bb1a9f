/*
 * Holds a port and Wi-Fi configuration pair that the constructor checks: a null configuration
 * throws NullPointerException and any port outside 1025 to 65535 throws IllegalArgumentException.
 */
package com.solvotra.libs.android.connectivity.wifi.ap;

import android.net.wifi.WifiConfiguration;

public class ApConfiguration {
    public ApConfiguration(int port, WifiConfiguration config) {
        if (config == null) {
            throw new NullPointerException("WifiConfiguration can be null");
        }

        // Port 1024 itself fails the check, so 1025 is the lowest port accepted and 65535 (0xFFFF)
        // the highest.
        if (port <= 1024 || port > 0xFFFF) {
            throw new IllegalArgumentException("Port is not valid, should be in range (1024, 65535)");
        }

        this.port = port;
        this.wifiConfigutraion = config;
    }

    public int port;
    public WifiConfiguration wifiConfigutraion;
}
