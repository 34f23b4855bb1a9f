/*
 * Callback handed an integer code when a connection attempt finishes.
 */
package com.solvotra.libs.android.connectivity;

public interface ConnectionStatusCallback {
    void onConnectionCompleted(int code);
}
