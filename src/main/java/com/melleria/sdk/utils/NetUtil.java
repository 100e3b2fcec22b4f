/*
 * Finds a local IPv4 address by walking every network interface, and each interface's addresses,
 * in the order the platform lists them.
 */
package com.melleria.sdk.utils;

import android.content.Context;

import com.mtl.framework.log.MLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtil {

    /**
     * The device's first IPv4 address that is not loopback, or "".
     */
    public static String getIp(Context context) {
        try {
            // Collections.list copies each enumeration. The first non-loopback IPv4 address ends
            // the search, so IPv6 addresses and later interfaces are never returned.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while enumerating is logged and falls through to the empty-string
            // result.
            MLog.e(e);
        }
        return "";
    }
}
