/*
 * Reads the current WiFi connection's SSID and BSSID through WifiManager, giving null when there
 * is no connection info. It also repacks an SSID into the one-byte-per-char form that EsptouchTask
 * sends.
 */
package com.ixlaria.module;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;

//读取手机当前连接的WiFi
public class EspWifiAdminSimple {

    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    // Android wraps a UTF-8 SSID in quotes; they are removed here.
    public String getWifiConnectedSsid() {
        WifiInfo info = getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // The length check keeps a lone quote, which both starts and ends with a quote, from
        // reaching substring(1, 0), which would throw.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getWifiConnectedBssid() {
        WifiInfo info = getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    // One char per byte of the SSID's UTF-8 form, as EsptouchTask sends it.
    public String getWifiConnectedSsidAscii(String ssid) {
        // "é" has two UTF-8 bytes, so it becomes two chars here, each sent later as one byte.
        return new String(ssid.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    private WifiInfo getConnectionInfo() {
        WifiManager wifi = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo();
    }
}
