/*
 * Turns IPv4 text, with an optional prefix length, into an IpRange.
 */
package com.lorsaza.management.common;

/**
 * Parses IPv4 text into ranges.
 */
public class IPUtilities {
    /**
     * Parses a.b.c.d (a /32) or a.b.c.d/bits. Bad text throws IllegalArgumentException.
     */
    public static IpRange parseToRange(String text) {
        String addr = text.trim();
        int bits = 32;
        int slash = addr.indexOf('/');
        if (slash != -1) {
            bits = Integer.parseInt(addr.substring(slash + 1).trim());
            addr = addr.substring(0, slash).trim();
        }
        // The limit -1 keeps trailing empty fields, so "10.0.0." gives four parts, and the empty
        // last part fails parseInt.
        String[] octets = addr.split("\\.", -1);
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + text);
        }
        long ip = 0;
        for (int i = 0; i < octets.length; i++) {
            int octet = Integer.parseInt(octets[i]);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + text);
            }
            ip = (ip << 8) | octet;
        }
        return IpRange.createFromMask(ip, bits);
    }
}
