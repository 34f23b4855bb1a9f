/*
 * Callback that receives an integer connection state; WifiDirectConnector maps states 1 and 2 to
 * status codes.
 */
package com.solvotra.libs.android.connectivity.wifi.direct;

public interface ConnectStateListener {
    void onState(int state);
}
