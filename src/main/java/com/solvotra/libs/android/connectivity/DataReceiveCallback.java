/*
 * Callback handed incoming data as one String per call.
 */
package com.solvotra.libs.android.connectivity;

public interface DataReceiveCallback {
    void onReceiveData(String data);
}
