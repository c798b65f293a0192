package com.lorsaza.management.common;

/**
 * An IP range inside a VPN, with or without a community of that VPN.
 */
public class TunneledIpRange {
    private final IpRange ipRange;
    private final String vpn;
    private final Community community;

    /**
     * The VPN is the community's.
     */
    public TunneledIpRange(IpRange ipRange, Community community) {
        this.ipRange = ipRange;
        this.vpn = community.getVpn();
        this.community = community;
    }

    public TunneledIpRange(IpRange ipRange, String vpn) {
        this.ipRange = ipRange;
        this.vpn = vpn;
        this.community = null;
    }

    public IpRange getIpRange() {
        return ipRange;
    }

    public String getVpn() {
        return vpn;
    }

    /**
     * Null when the range was given with a VPN alone.
     */
    public Community getCommunity() {
        return community;
    }

    /**
     * The range as a.b.c.d/bits@vpn, or a.b.c.d/bits@vpn:community.
     */
    public String toString() {
        String text = ipRange + "@" + vpn;
        if (community != null) {
            text += ":" + community.getCommunityAsString();
        }
        return text;
    }
}
