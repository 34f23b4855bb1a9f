/*
 * Joins a Wi-Fi network by adding and enabling its configuration through WifiManager, then waits
 * for a network-state broadcast whose current connection shows the same SSID. Each connect
 * registers a fresh receiver and drops any earlier one; report passes a state on only for the
 * receiver still registered and unregisters it first, so an attempt ends in at most one onState
 * call.
 */
package com.solvotra.libs.android.connectivity.wifi.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solvotra.libs.android.utils.Logger;

/**
 * Joins a Wi-Fi network: onState(1) once connected to it, onState(2) when it can't be joined.
 */
public class WifiDirectConnection {
    private final Context context;
    private final ConnectStateListener listener;
    private final WifiManager manager;

    private BroadcastReceiver receiver;

    public WifiDirectConnection(Context context, ConnectStateListener listener) {
        this.context = context;
        this.listener = listener;
        manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public synchronized void connect(final WifiConfiguration config) {
        if (config == null) {
            Logger.e("no wifi configuration to connect");
            // Nothing is registered here, so the failure goes straight to the listener.
            listener.onState(2);
            return;
        }

        // An attempt still waiting is abandoned without any state reported.
        stopListening();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = manager.getConnectionInfo();
                if (info != null && info.isConnected()
                        && wifiInfo != null && config.SSID.equals(wifiInfo.getSSID())) {
                    report(this, 1);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        int networkId = manager.addNetwork(config);
        // addNetwork answers -1 on failure; reporting through report unregisters the receiver
        // registered above.
        if (networkId == -1 || !manager.enableNetwork(networkId, true)) {
            Logger.e("failed to add or enable network " + config.SSID);
            report(receiver, 2);
        }
    }

    private synchronized void report(BroadcastReceiver from, int state) {
        if (receiver == from) {
            stopListening();
            listener.onState(state);
        }
    }

    private void stopListening() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
