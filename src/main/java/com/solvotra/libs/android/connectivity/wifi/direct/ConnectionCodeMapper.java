/*
 * Registers a callback on a WifiLinkSource, turns each integer link result into a
 * ConnectionStatusCallback code, then acknowledges the result back to the source. Registration
 * happens in the constructor, so results can arrive as soon as the object exists; stop only
 * forwards to the source.
 */
package com.solvotra.libs.android.connectivity.wifi.direct;

import com.solvotra.libs.android.connectivity.ConnectionStatusCallback;

public class ConnectionCodeMapper {
    private final ConnectionStatusCallback callback;
    private final WifiLinkSource source;

    private final WifiLinkSource.LinkCallback sourceCallback;

    public ConnectionCodeMapper(WifiLinkSource source, ConnectionStatusCallback callback) {
        this.callback = callback;
        this.source = source;

        sourceCallback = new WifiLinkSource.LinkCallback() {
            @Override
            public void onResult(int result) {
                // Acknowledgement comes after the callback, so a callback that throws skips it.
                callback.onConnectionCompleted(toErrorCode(result));
                acknowledge();
            }
        };

        source.addCallback(sourceCallback);
    }

    /**
     * Results 1 to 4 map to 201 to 204 and 0 maps to 207; any other value, such as -1 or 5, gives
     * 205.
     */
    private int toErrorCode(int result) {
        int error;
        switch (result) {
            case 0:
                error = 207;
                break;
            case 1:
                error = 201;
                break;
            case 2:
                error = 202;
                break;
            case 3:
                error = 203;
                break;
            case 4:
                error = 204;
                break;
            default:
                error = 205;
        }

        return error;
    }

    private void acknowledge() {
        source.acknowledge();
    }

    public void stop() {
        source.stop();
    }
}
