package com.lorsaza.management.common;

/**
 * A community of a VPN. Its text is "high:low", each 0 to 65535, or a plain decimal number.
 */
public class Community {
    private final String community;
    private final String vpn;
    private final long value;

    /**
     * Bad community text throws IllegalArgumentException.
     */
    public Community(String community, String vpn) {
        this.community = community;
        this.vpn = vpn;
        int pos = community.indexOf(':');
        if (pos == -1) {
            value = Long.parseLong(community.trim());
        } else {
            long high = Long.parseLong(community.substring(0, pos).trim());
            long low = Long.parseLong(community.substring(pos + 1).trim());
            if (high < 0 || high > 65535 || low < 0 || low > 65535) {
                throw new IllegalArgumentException("Bad community: " + community);
            }
            value = high * 65536 + low;
        }
    }

    /**
     * The numeric value: high * 65536 + low, or the plain number.
     */
    public long getCommunity() {
        return value;
    }

    public String getCommunityAsString() {
        return community;
    }

    public String getVpn() {
        return vpn;
    }

    /**
     * The community as community@vpn.
     */
    public String toString() {
        return community + "@" + vpn;
    }
}
