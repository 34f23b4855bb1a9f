/*
 * Static entry point that keeps one shared HotspotServer and switches the device's Wi-Fi access
 * point through WifiManager's isWifiApEnabled and setWifiApEnabled, called by reflection. start
 * reuses the server across calls and replaces its callbacks each time; enable remembers the
 * configuration so that disable can pass the same one back.
 */
package com.solvotra.libs.android.connectivity.wifi.ap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.solvotra.libs.android.connectivity.ConnectionStatusCallback;
import com.solvotra.libs.android.connectivity.DataReceiveCallback;
import com.solvotra.libs.android.utils.Logger;

import java.lang.reflect.Method;

public class WifiHotspot {
    /**
     * Created on the first start and kept afterwards; stop does not clear it.
     */
    private static HotspotServer server = null;

    public synchronized static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The context given on the first call is kept; later calls only replace the callbacks and
     * start the server with a backlog of one.
     */
    public static void start(Context context,
                             ConnectionStatusCallback statusCallback,
                             DataReceiveCallback dataCallback,
                             int port) {
        if (server == null) {
            server = new HotspotServer(context);
        }
        server.setDataCallback(dataCallback);
        server.setStatusCallback(statusCallback).start(port, 1);
    }

    /**
     * Set by enable and cleared by disable, which passes it to setWifiApEnabled when turning the
     * access point off.
     */
    private static WifiConfiguration savedConfig = null;

    public static synchronized boolean isApEnabled(Context context) {
        Method method;
        boolean result = false;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            // Any failure, including a missing method, leaves the result false.
            result = (Boolean) method.invoke(manager);
        } catch (Throwable ignored) {
            Logger.d("don't know if wifi is working on hotspot mode or not");
        }
        return result;
    }

    public static boolean enable(Context context, WifiConfiguration config) {
        return setApEnabled(context, config, true);
    }

    /**
     * Enabling first calls setWifiApEnabled(config, false) and turns station Wi-Fi off, then
     * switches the access point on. Disabling switches it off with the saved configuration and
     * turns station Wi-Fi back on. Returns true when the reflective calls throw nothing, whatever
     * value setWifiApEnabled returns.
     */
    private static synchronized boolean setApEnabled(Context context, WifiConfiguration config, boolean enabled) {
        boolean result = false;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            if (enabled) {
                method.invoke(manager, config, false);
                manager.setWifiEnabled(false);
                savedConfig = config;
            }
            method.invoke(manager, savedConfig, enabled);

            Logger.d("executing " + ((enabled) ? "ENABLE" : "DISABLE") + " wifi AP");

            if (!enabled) {
                savedConfig = null;
                manager.setWifiEnabled(true);
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean disable(Context context) {
        return setApEnabled(context, null, false);
    }
}
