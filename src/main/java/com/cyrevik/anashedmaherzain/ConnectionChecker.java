package com.cyrevik.anashedmaherzain;

/**
 * Whether the device has a working network. Its behaviour comes with the issue "Audio cache".
 */
final class ConnectionChecker {

    private ConnectionChecker() {
    }

    static boolean isOnline() {
        throw new UnsupportedOperationException("issue 3");
    }
}
