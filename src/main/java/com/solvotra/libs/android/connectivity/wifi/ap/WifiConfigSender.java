/*
 * Client side of the hotspot exchange: it serialises SSID, password, type and custom data to JSON
 * with Gson, sends them as one line to the current Wi-Fi gateway address from DHCP on a fixed
 * port, and reports whether the reply line was "accepted". sendWifiConfig checks the arguments,
 * buildConfigJson makes the line and sendConfig does the socket round trip, which blocks on
 * connect and on readLine.
 */
package com.solvotra.libs.android.connectivity.wifi.ap;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Patterns;

import com.google.gson.Gson;
import com.solvotra.libs.android.utils.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class WifiConfigSender {
    private Context context;
    private int port;

    public WifiConfigSender(Context context, int port) {
        this.context = context;
        this.port = port;
    }

    /**
     * Returns the gateway as dotted text only if it matches the IP address pattern; otherwise it
     * returns null, and sendConfig then returns false without connecting.
     */
    private String getGatewayAddress() {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = manager.getDhcpInfo();
        Logger.d("dns1: " + intToIp(info.dns1) +
                ", dns2: " + intToIp(info.dns2) +
                ", gw: " + intToIp(info.gateway) +
                ", ip: " + intToIp(info.ipAddress) +
                ", serverAddr: " + intToIp(info.serverAddress));
        return (Patterns.IP_ADDRESS.matcher(intToIp(info.gateway)).matches() ?
                intToIp(info.gateway) : null);
    }

    /**
     * Reads the bytes from low to high, so the lowest byte becomes the first octet: 0x0101A8C0
     * gives C0, A8, 01, 01, which is 192.168.1.1.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >>>= 8) & 0xFF) + "." +
                ((i >>>= 8) & 0xFF) + "." +
                (i >>> 8 & 0xFF);
    }

    private boolean sendConfig(String config) {
        boolean result = false;
        try {
            String gateway = getGatewayAddress();
            if (gateway != null) {
                InetAddress addr = InetAddress.getByName(gateway);
                Socket socket = new Socket(addr, port);

                PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // The PrintWriter was built with autoflush, so println sends the line at once.
                writer.println(config);

                // Waits until the server replies with a line or closes the connection; only the
                // exact reply "accepted" counts as success.
                String input = reader.readLine();

                Logger.d("get server response: " + input);
                socket.close();

                if ("accepted".equals(input)) {
                    result = true;
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the empty string if serialisation throws, and sendConfig still sends that.
     */
    private String buildConfigJson(String ssid, String pwd, String type, String customData) {
        WifiData data = new WifiData(ssid, pwd, type, customData);
        Gson gson = new Gson();
        String json = "";
        try {
            json = gson.toJson(data);
            Logger.d("combine data, length: " + json.length());
        } catch (Exception e) {
            Logger.e("combine data error");
        }
        return json;
    }

    /**
     * 发送包含指定ssid，pwd（加密方式）的数据
     * 数据发送到当前WiFi网关（DHCP）地址的指定端口上
     *
     * @param ssid       ssid
     * @param pwd        AP密码
     * @param type       加密方式（WPA， WPA2， NONE）
     * @param customData 自定义数据
     * @return 设备是否接收成功
     */
    public boolean sendWifiConfig(String ssid, String pwd, String type, String customData) {
        // customData may be null; by default Gson leaves null fields out of the JSON.
        if (ssid == null || pwd == null || type == null) {
            throw new IllegalArgumentException("none of argument cannot be null");
        }

        return sendConfig(buildConfigJson(ssid, pwd, type, customData));
    }
}
