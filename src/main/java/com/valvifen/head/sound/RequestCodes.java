package com.valvifen.head.sound;

/**
 * Hands out distinct request codes, so PendingIntents made for different requests do not replace
 * each other.
 */
public final class RequestCodes {
    private static int lastCode;

    private RequestCodes() {
    }

    public static synchronized int nextCode() {
        // Starts at 1. Synchronized, so two threads never get the same code.
        return ++lastCode;
    }
}
