/*
 * Holder for the JSON exchanged between WifiConfigSender and HotspotServer; Gson uses the public
 * field names as JSON keys, so renaming a field changes the wire format.
 */
package com.solvotra.libs.android.connectivity.wifi.ap;

public class WifiData {
    public String ssid;
    public String pwd;
    public String type;
    public String customData;

    public WifiData(String ssid, String pwd, String type, String customData) {
        this.ssid = ssid;
        this.pwd = pwd;
        this.type = type;
        this.customData = customData;
    }

    @Override
    public String toString() {
        return "WifiData{" +
                "ssid='" + ssid + '\'' +
                ", pwd='" + pwd + '\'' +
                ", type='" + type + '\'' +
                ", customData='" + customData + '\'' +
                '}';
    }
}
