package com.comscore.utils;

/**
 * Stand-in for the comScore library's transmission modes (no registry serves that library).
 * DEFAULT sends, WIFIONLY sends only on Wi-Fi, NEVER does not send, DISABLED keeps no cache.
 */
public enum TransmissionMode {
    DEFAULT, WIFIONLY, NEVER, DISABLED
}
