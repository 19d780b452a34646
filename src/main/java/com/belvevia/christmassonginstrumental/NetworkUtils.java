/*
 * Checks connectivity by walking the interfaces that java.net reports, with no Android API
 * involved. An interface counts when it is up and not loopback, whether or not it reaches the
 * internet.
 */
package com.belvevia.christmassonginstrumental;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public class NetworkUtils {

    /** @return true when a network interface other than loopback is up. */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found, hence the null
            // check.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // Treated as no network.
        }
        return false;
    }
}
