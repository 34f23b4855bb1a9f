/*
 * Joins the network in a credentials array by building a WifiConfiguration and handing it to a new
 * WifiDirectConnection, then turns that connection's state into a code: state 1 becomes 100, any
 * other state 101. Indices 0, 1 and 2 are read as ssid, password and type, so a shorter array
 * throws.
 */
package com.solvotra.libs.android.connectivity.wifi.ap;

import android.content.Context;

import com.solvotra.libs.android.connectivity.ConnectionStatusCallback;
import com.solvotra.libs.android.connectivity.wifi.direct.ConnectStateListener;
import com.solvotra.libs.android.connectivity.wifi.direct.WifiConfigParser;
import com.solvotra.libs.android.connectivity.wifi.direct.WifiDirectConnection;

class WifiClientConnector {
    private final Context context;

    WifiClientConnector(Context context) {
        this.context = context;
    }

    /**
     * @param credentials {ssid, password, type}; reports 100 when joined, 101 when not
     */
    void connect(String[] credentials, final ConnectionStatusCallback callback) {
        WifiDirectConnection connection = new WifiDirectConnection(context, new ConnectStateListener() {
            @Override
            public void onState(int state) {
                // A null callback just drops the code; the join itself still goes ahead.
                if (callback != null) {
                    callback.onConnectionCompleted(state == 1 ? 100 : 101);
                }
            }
        });
        connection.connect(WifiConfigParser.toConfiguration(credentials[0], credentials[1], credentials[2]));
    }
}
