package com.talralix.xtreamclient;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class NetworkUtility {

    /**
     * The device's MAC addresses as "AA:BB:CC:DD:EE:FF", in interface order. When no interface gives one, the Wi-Fi connection's MAC is used, so the
     * array is never empty.
     */
    public static String[] getMacAddresses(Context context) {
        List<String> macs = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all != null) {
                for (NetworkInterface ni : Collections.list(all)) {
                    // Only physical, non-loopback interfaces give a device MAC.
                    if (ni.isLoopback() || ni.isVirtual()) {
                        continue;
                    }
                    String mac = format(ni.getHardwareAddress());
                    // Several interfaces can report the same address, and each address is listed
                    // once.
                    if (mac != null && !macs.contains(mac)) {
                        macs.add(mac);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (macs.isEmpty()) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            if (mac != null && !mac.isEmpty()) {
                // Upper-cased to match the "%02X" form that format produces.
                macs.add(mac.toUpperCase(Locale.US));
            }
        }
        return macs.toArray(new String[0]);
    }

    /**
     * Null for a missing, empty or all-zero address, so such interfaces are dropped. For example,
     * bytes {0x0a, 0x1b} become "0A:1B".
     */
    private static String format(byte[] hw) {
        if (hw == null || hw.length == 0) {
            return null;
        }
        boolean allZero = true;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hw.length; i++) {
            if (hw[i] != 0) {
                allZero = false;
            }
            if (i > 0) {
                sb.append(':');
            }
            // The & 0xff keeps each byte in 0..255, so -1 prints as "FF".
            sb.append(String.format(Locale.US, "%02X", hw[i] & 0xff));
        }
        return allZero ? null : sb.toString();
    }
}
