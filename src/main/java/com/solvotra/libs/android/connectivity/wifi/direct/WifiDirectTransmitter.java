/*
 * Base class for Wi-Fi Direct roles. It owns the WifiP2pManager channel, a private handler thread
 * whose looper runs the channel callbacks, and a broadcast receiver for four P2P system
 * broadcasts. Subclasses call init to register the receiver and open the channel, then get results
 * through onPeers, onConnectionInfo and onError; destroy unregisters the receiver and stops the
 * thread. When P2P reports enabled, peer discovery starts; a peer change requests the peer list,
 * and a connection change passes on the group info, or nulls on disconnect.
 */
package com.solvotra.libs.android.connectivity.wifi.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.solvotra.libs.android.utils.Logger;

import java.util.Collection;

abstract class WifiDirectTransmitter {
    private static final String TAG = "WifiDirectTransmitter";

    final WifiP2pManager p2pManager;

    /**
     * Null until init runs; the receiver treats a null channel as not initialised and reports
     * error 3.
     */
    WifiP2pManager.Channel channel;
    /**
     * Work posted here runs on the handler thread, which is the same looper init gives to the P2P
     * channel.
     */
    final Handler handler;

    private final HandlerThread handlerThread;
    private final Looper looper;

    private final P2pStateReceiver receiver;

    private final Context context;

    WifiDirectTransmitter(Context context) {
        this.context = context;
        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Named after the runtime subclass, so each subclass's thread can be told apart in thread
        // dumps.
        handlerThread = new HandlerThread(getClass().getSimpleName());
        handlerThread.start();
        // HandlerThread.getLooper waits until the thread has prepared its looper, so the handler
        // below is bound to a live looper.
        this.looper = handlerThread.getLooper();
        this.handler = new Handler(looper);
        receiver = new P2pStateReceiver();
    }

    protected abstract void onError(int error);

    protected abstract void onConnectionInfo(WifiP2pInfo info, WifiP2pGroup groupInfo);

    protected abstract void onPeers(WifiP2pDeviceList list);

    /**
     * destroy expects init to have run, because unregistering a receiver that was never registered
     * throws IllegalArgumentException.
     */
    public void destroy() {
        Log.d(TAG, "destroy");

        unregisterReceiver();
        handlerThread.quitSafely();
    }

    private Looper getLooper() {
        return looper;
    }

    /**
     * 开启P2P 设备发现
     */
    private void discoverPeersIfEnabled(boolean p2pEnabled) {
        // With false nothing is requested and the state is only logged; a discovery failure is
        // logged by reason name and reaches subclasses as error 1.
        if (p2pEnabled) {
            Log.i(TAG, "Wifi direct enabled, start discover");
            p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "Failed to discover p2p devices: " + describeError(reason));
                    onError(1);
                }

                @Override
                public void onSuccess() {
                    Log.i(TAG, "Wifi p2p discovery successfully");
                }
            });
        } else {
            Log.i(TAG, "P2p disabled");
        }
    }

    /**
     * Names the three WifiP2pManager failure reasons; any other code, such as NO_SERVICE_REQUESTS,
     * is logged as UNKNOWN.
     */
    private String describeError(int error) {
        String errorStr = "UNKNOWN";
        switch (error) {
            case WifiP2pManager.BUSY:
                errorStr = "BUSY";
                break;
            case WifiP2pManager.P2P_UNSUPPORTED:
                errorStr = "P2P_UNSUPPORTED";
                break;
            case WifiP2pManager.ERROR:
                errorStr = "ERROR";
                break;
            default:
                break;
        }
        return errorStr;
    }

    /**
     * Logs each device at verbose level, then passes the whole list to onPeers, even when it is
     * empty.
     */
    private void handlePeerList(WifiP2pDeviceList peers) {
        Collection<WifiP2pDevice> devices = peers.getDeviceList();
        for (WifiP2pDevice device : devices) {
            Log.v(TAG, "Get device:" + '\n' + device);
        }

        onPeers(peers);
    }

    /**
     * One receiver handles all four actions. init registers it before the channel exists, so a
     * broadcast that arrives early meets the null channel check in onReceive.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(receiver);
    }

    void init() {
        registerReceiver();
        // Passing the handler thread's looper makes channel callbacks run on that thread rather
        // than on the main thread; the null listener means channel disconnects are not reported.
        channel = p2pManager.initialize(context, getLooper(), null);

        if (channel == null) {
            Log.e(TAG, "Failed to initialize Wifi direct device");
            onError(3);
        }
    }

    private class P2pStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.v(TAG, "Receiving P2P broadcast:" + action);
            if (channel == null) {
                Log.e(TAG, "Wifi direct not initialized, skip");
                onError(3);
                return;
            }

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // The -1 default makes a missing extra count as not enabled.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    Log.i(TAG, "Wifi P2p enabled, discovering peers");
                    discoverPeersIfEnabled(true);
                } else {
                    Log.d(TAG, "Wifi P2p state changed to :" + state);
                    discoverPeersIfEnabled(false);
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                Log.v(TAG, "Peers changed");
                if (p2pManager != null) {
                    Log.v(TAG, "Getting peers");
                    // The peer list arrives later, on the channel's looper, which is the handler
                    // thread.
                    p2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList peers) {
                            WifiDirectTransmitter.this.handlePeerList(peers);
                        }
                    });
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                if (p2pManager != null) {
                    NetworkInfo networkInfo = intent
                            .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    if (networkInfo.isConnected()) {
                        Log.v(TAG, "Network connected, requesting connection info");
                        WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                        WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                        // Info and group come from the broadcast extras rather than from a request
                        // to the manager.
                        onConnectionInfo(p2pInfo, group);
                    } else {
                        Log.i(TAG, "P2p disconnected");
                        // Nulls in both arguments mean a disconnect, so onConnectionInfo
                        // implementations must accept null.
                        onConnectionInfo(null, null);
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                // Only logged; nothing else reacts to this broadcast.
                Logger.v(TAG, "Self changed");
            }
        }
    }
}
