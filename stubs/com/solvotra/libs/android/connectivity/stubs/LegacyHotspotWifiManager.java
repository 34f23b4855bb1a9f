/*
 * Stand-in: a WifiManager for a device before Android 8, which has the hidden hotspot switch
 * setWifiApEnabled that Android 15 lacks. It only keeps the state and config that it was given.
 */
package com.solvotra.libs.android.connectivity.stubs;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class LegacyHotspotWifiManager extends WifiManager {
    private boolean apEnabled;
    private WifiConfiguration apConfig;

    public LegacyHotspotWifiManager(Context context) {
        super(context, new IWifiManager.Default(), null);
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        apConfig = config;
        apEnabled = enabled;
        // This always returns true; Android's hidden method actually starts the hotspot.
        return true;
    }

    @Override
    public boolean isWifiApEnabled() {
        return apEnabled;
    }

    @Override
    public WifiConfiguration getWifiApConfiguration() {
        return apConfig;
    }
}
