package com.solvotra.libs.android.connectivity.wifi.direct;

import android.net.wifi.WifiConfiguration;

import com.google.gson.Gson;
import com.solvotra.libs.android.connectivity.wifi.ap.WifiData;
import com.solvotra.libs.android.utils.Logger;

import java.nio.charset.StandardCharsets;

public class WifiConfigParser {
    /**
     * Reads the WifiData JSON that WifiConfigSender writes from the first length bytes of data.
     *
     * @return its WifiConfiguration, or null when the bytes don't parse
     */
    public static WifiConfiguration parse(byte[] data, int length) {
        try {
            // Only the first length bytes are decoded, so a reused, larger buffer can be passed as
            // it is.
            WifiData wifi = new Gson().fromJson(new String(data, 0, length, StandardCharsets.UTF_8), WifiData.class);
            // Gson returns null for empty input and leaves absent fields null. ssid, pwd and type
            // are required; customData is not.
            if (wifi == null || wifi.ssid == null || wifi.pwd == null || wifi.type == null) {
                Logger.e("ERROR: wifi data incomplete");
                return null;
            }
            return toConfiguration(wifi.ssid, wifi.pwd, wifi.type);
        } catch (RuntimeException e) {
            Logger.e("ERROR: wifi data format error");
            return null;
        }
    }

    /**
     * @param type WPA, WPA2 or NONE (an open network)
     */
    public static WifiConfiguration toConfiguration(String ssid, String pwd, String type) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is stored in double quotes: Home becomes "Home".
        config.SSID = "\"" + ssid + "\"";
        if ("NONE".equals(type)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            // The key is quoted the same way; pwd is ignored for NONE.
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // Any type other than WPA or NONE, WPA2 or unknown alike, gets RSN.
            config.allowedProtocols.set("WPA".equals(type) ?
                    WifiConfiguration.Protocol.WPA : WifiConfiguration.Protocol.RSN);
        }
        return config;
    }
}
