/*
 * Connects a WifiDirectTransport to a WifiDirectConnection: bytes received by the transport are
 * parsed into a WifiConfiguration and passed to connect, and the connection states and transport
 * status are reported as ConnectionStatusCallback codes. Every transport event is acknowledged
 * first, before any parsing or reporting.
 */
package com.solvotra.libs.android.connectivity.wifi.direct;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import com.solvotra.libs.android.connectivity.ConnectionStatusCallback;

public class WifiDirectConnector {
    private final WifiDirectTransport transport;
    private final WifiDirectConnection connection;

    private final WifiDirectTransport.TransportCallback transportCallback;

    private ConnectionStatusCallback callback;

    public WifiDirectConnector(Context context,
                               WifiDirectTransport transport,
                               ConnectionStatusCallback callback) {
        // The listener reads the callback field when it fires, so the assignment below still
        // applies even though the connection is built first. State 1 reports 207, state 2 reports
        // 206, and other states are ignored.
        connection = new WifiDirectConnection(context, new ConnectStateListener() {
            @Override
            public void onState(int state) {
                if (state == 1) {
                    if (WifiDirectConnector.this.callback != null) {
                        WifiDirectConnector.this.callback.onConnectionCompleted(207);
                    }
                } else if (state == 2) {
                    if (WifiDirectConnector.this.callback != null) {
                        WifiDirectConnector.this.callback.onConnectionCompleted(206);
                    }
                }
            }
        });
        this.callback = callback;
        this.transport = transport;

        transportCallback = new WifiDirectTransport.TransportCallback() {
            @Override
            public void onStatus(int status) {
                // Acknowledged before the status is checked; status 0 reports nothing and any
                // other value reports 208.
                transport.acknowledge();

                if (status != 0) {
                    if (WifiDirectConnector.this.callback != null) {
                        WifiDirectConnector.this.callback.onConnectionCompleted(208);
                    }
                }
            }

            @Override
            public void onDataReceived(byte[] data, int length) {
                Log.d("ContentValues", "onDataReceived");
                transport.acknowledge();

                // The parsed configuration goes straight to connect; the result arrives later
                // through the ConnectStateListener above.
                WifiConfiguration config = WifiConfigParser.parse(data, length);

                connection.connect(config);
            }
        };

        transport.addCallback(transportCallback);
    }

    public void stop() {
        transport.stop();
    }
}
