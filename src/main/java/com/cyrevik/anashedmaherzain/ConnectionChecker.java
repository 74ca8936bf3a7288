package com.cyrevik.anashedmaherzain;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Whether the device has a working network: an interface other than loopback that is up and has
 * an address.
 */
final class ConnectionChecker {

    private ConnectionChecker() {
    }

    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // There may be no interfaces at all; that counts as offline.
            if (interfaces == null) return false;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // Being up and not loopback is not enough; an interface with no address still
                // counts as offline.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) return true;
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
