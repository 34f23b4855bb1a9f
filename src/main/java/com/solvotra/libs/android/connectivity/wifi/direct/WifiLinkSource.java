/*
 * Source of a link that reports integer results, accepts acknowledgement and stops.
 */
package com.solvotra.libs.android.connectivity.wifi.direct;

public interface WifiLinkSource {
    void addCallback(LinkCallback callback);

    void acknowledge();

    void stop();

    interface LinkCallback {
        void onResult(int result);
    }
}
