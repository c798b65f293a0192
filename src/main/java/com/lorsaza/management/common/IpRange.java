package com.lorsaza.management.common;

/**
 * An IPv4 address, held as a long, with the number of its significant bits.
 */
public class IpRange {
    private final long ipAddr;
    private final int numOfSignificantBits;

    private IpRange(long ipAddr, int numOfSignificantBits) {
        this.ipAddr = ipAddr;
        this.numOfSignificantBits = numOfSignificantBits;
    }

    /**
     * Creates the range of the given address and significant bits (0 to 32).
     */
    public static IpRange createFromMask(long ip, int bits) {
        if (bits < 0 || bits > 32) {
            throw new IllegalArgumentException("Significant bits out of range: " + bits);
        }
        return new IpRange(ip, bits);
    }

    public long getIpAddr() {
        return ipAddr;
    }

    public int getNumOfSignificantBits() {
        return numOfSignificantBits;
    }

    /**
     * The netmask as a long: 0 for /0, 0xFFFFFF00 for /24, 0xFFFFFFFF for /32.
     */
    public long getIpMask() {
        if (numOfSignificantBits == 0) {
            return 0;
        }
        return (0xFFFFFFFFL << (32 - numOfSignificantBits)) & 0xFFFFFFFFL;
    }

    /**
     * True when every address of the other range lies in this one.
     */
    public boolean contains(IpRange other) {
        return other.numOfSignificantBits >= numOfSignificantBits
                && (other.ipAddr & getIpMask()) == (ipAddr & getIpMask());
    }

    /**
     * The range as a.b.c.d/bits.
     */
    public String toString() {
        return ((ipAddr >> 24) & 0xFF) + "." + ((ipAddr >> 16) & 0xFF) + "."
                + ((ipAddr >> 8) & 0xFF) + "." + (ipAddr & 0xFF) + "/" + numOfSignificantBits;
    }
}
