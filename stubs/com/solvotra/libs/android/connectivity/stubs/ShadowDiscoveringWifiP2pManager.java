/*
 * Stand-in: a Robolectric shadow that adds to ShadowWifiP2pManager the peer discovery that it lacks.
 * discoverPeers answers success, or the failure reason that a test set; requestPeers answers with
 * the peer list that a test set, empty otherwise. Name it in @Config(shadows = ...).
 */
package com.solvotra.libs.android.connectivity.stubs;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowDiscoveringWifiP2pManager extends ShadowWifiP2pManager {
    private Integer discoveryFailure;
    private WifiP2pDeviceList peers = new WifiP2pDeviceList();

    public void setDiscoveryFailure(int reason) {
        discoveryFailure = reason;
    }

    public void setPeers(WifiP2pDeviceList peers) {
        this.peers = peers;
    }

    /**
     * Answers synchronously and ignores the channel; Android replies later through the channel's
     * looper.
     */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (discoveryFailure == null) {
            listener.onSuccess();
        } else {
            listener.onFailure(discoveryFailure);
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        listener.onPeersAvailable(peers);
    }
}
