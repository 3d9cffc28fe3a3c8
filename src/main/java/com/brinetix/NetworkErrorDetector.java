/*
 * Decides whether a throwable looks like a network failure by searching its lowercased message for
 * fixed keywords, then checking each cause in turn until one matches or the chain ends.
 */
package com.brinetix;

/**
 * Utility class for detecting network-related exceptions based on their messages.
 */
public final class NetworkErrorDetector {

    private NetworkErrorDetector() {}

    public static boolean isNetworkError(Throwable t) {
        if (t == null) return false;
        String msg = t.getMessage() != null ? t.getMessage().toLowerCase() : "";
        if (msg.contains("connect") || msg.contains("timeout") || msg.contains("unreachable")
                || msg.contains("refused") || msg.contains("network") || msg.contains("host")
                || msg.contains("no route") || msg.contains("reset") || msg.contains("eof")
                || msg.contains("ssl") || msg.contains("socket")) return true;
        // A null cause ends the recursion with false; a wrapper saying "failed" whose cause says
        // "Connection refused" returns true at the second level.
        return isNetworkError(t.getCause());
    }
}
