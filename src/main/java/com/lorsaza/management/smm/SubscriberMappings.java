/*
 * Parses and validates a subscriber's address mappings, then holds them both as objects and as
 * flat parallel arrays. Plain IP ranges, VPN-tunneled ranges (optionally tied to a community) and
 * VPN communities are each kept as an object array. The translate methods then derive long, int
 * and String arrays from these, index for index. The string constructor does the parsing,
 * de-duplication and conflict checks; the other constructors take prebuilt objects or raw numbers.
 * Getters hand out the stored arrays, and a group left unset stays null.
 */
package com.lorsaza.management.smm;

import com.lorsaza.management.common.Community;
import com.lorsaza.management.common.IPUtilities;
import com.lorsaza.management.common.IpRange;
import com.lorsaza.management.common.TunneledIpRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Category;

public class SubscriberMappings {
    private static Category logcat = Category.getInstance(SubscriberMappings.class);
    
    /**
     * Range given to every TYPE_VPN mapping, since a bare VPN name carries no address.
     */
    public static final String FULL_RANGE_IP = "0.0.0.0/0";

    /**
     * Splits "address@vpn" and "community@vpn" at the first '@'; in an IP mapping,
     * COMMUNITY_SEPERATOR then splits the tail into VPN and community.
     */
    public static final char VPN_SEPARATOR = '@';
    public static final char COMMUNITY_SEPERATOR = ':';

    /**
     * Type codes used as switch cases in the string constructor and as indexes into TYPE_LABELS,
     * so code 0 gives "IP".
     */
    public static final short TYPE_IP = 0x0000;
    public static final short TYPE_VPN = 0x0001;
    public static final short TYPE_COMMUNITY = 0x0002;

    public static final String[] TYPE_LABELS = new String[] { "IP", "VPN", "COMMUNITY" };

    /**
     * One-element type arrays; passing one to the string constructor applies that type to every
     * mapping.
     */
    public static final short[] ALL_IP_MAPPINGS = new short[] { TYPE_IP };
    public static final short[] ALL_TYPE_VPN = new short[] { TYPE_VPN };
    public static final short[] ALL_COMMUNITY_MAPPINGS = new short[] { TYPE_COMMUNITY };

    /**
     * Object form of each group; null means the group is absent, which isEmpty and toString rely
     * on.
     */
    private IpRange[] ipRanges = null;
    /**
     * ips[i] and sigbits[i] describe ipRanges[i]. They are filled by translateIpRanges, or set
     * directly by the numeric constructor.
     */
    protected long[] ips = null;
    protected int[] sigbits = null;

    /**
     * tunneledIps, tunneledSigbits and vpns pair up with tunneledIpRanges by index.
     */
    protected TunneledIpRange[] tunneledIpRanges = null;
    protected long[] tunneledIps = null;
    protected int[] tunneledSigbits = null;
    protected String[] vpns  = null;

    /**
     * Holds -1 for a tunneled range without a community, else that community's numeric value.
     */
    protected long[] communitiesOfTunneledIps = null;

    /**
     * comms and commVpns pair up with communities by index.
     */
    protected Community[] communities = null;
    protected long[] comms = null; // Array to hold communities and save
    // conversions to long array.
    protected String[] commVpns = null;

    /**
     * Checks only the object arrays. A null mapping list leaves all three null, and the numeric
     * constructors set them whenever their address array is non-null.
     */
    public boolean isEmpty() {
        return (
                ipRanges == null
                && tunneledIpRanges == null
                && communities == null
        );
    }


    /**
     * Getters return the stored arrays, not copies, so a caller's changes are seen by this object.
     */
    public IpRange[] getIpRanges() {
        return ipRanges;
    }
    public long[] getIPs() {
        return ips;
    }

    public int[] getSigbits() {
        return sigbits;
    }

    public Community[] getCommunities() {
        return communities;
    }

    public long[] getCommunitiesAsLongArray() {
        return comms;
    }

    public String[] getCommunityVpns() {
        return commVpns;
    }

    public TunneledIpRange[] getTunneledIpRanges() {
        return tunneledIpRanges;
    }

    public long[] getTunneledIPs() {
        return tunneledIps;
    }

    public int[] getTunnneledSigbits() {
        return tunneledSigbits;
    }

    public String[] getTunneledVpns() {
        return vpns;
    }

    public long[] getCommunitiesOfTunneledIps() {
        return communitiesOfTunneledIps;
    }

    /**
     * What mapping types does the String mappings represent
     * Each string can have only one mapping type
     * One mapping type can represent all the String mappings
     * All string mapping can either be IP_TYPES or VPN_TYPES
     */
    public SubscriberMappings(String[] mappings, short[] mappingTypes)
    throws SubscriberMappingException {
        // A null list yields an empty object, and mappingTypes is not read.
        if (mappings == null) {
            return;
        }

        // Example: 3 mappings pass with types {TYPE_IP} or {TYPE_IP, TYPE_VPN, TYPE_IP}; 3
        // mappings with 2 types throw.
        if (mappingTypes.length != 1 && mappingTypes.length != mappings.length) {
            throw new SubscriberMappingException("Got " + mappings.length + " mappings and " +
                    mappingTypes.length + " mapping types.  " +
                    "Number of mapping types must be the same as number " +
                    "of mappings, or 1.");
        }

        List ipRangeList = new ArrayList();
        List tunneledIpRangeList = new ArrayList();
        List commList = new ArrayList();

        // Keyed by each object's toString and shared by tunneled ranges and communities, so a
        // repeated entry is kept once.
        HashMap seen = new HashMap();

        // i walks the mappings. j advances only when there is one type per mapping, so a single
        // type stays at index 0 and applies to all.
        for (int i = 0, j = 0; i < mappings.length; i++) {
            // Blank or whitespace-only entries are rejected before any parsing.
            if (mappings[i].trim().length() == 0) {
                throw new SubscriberMappingException("Got empty mapping for subscriber.");
            }

            String mapping = mappings[i];
            int pos = mapping.indexOf(VPN_SEPARATOR);
            switch (mappingTypes[j]) {
                case TYPE_IP:
                    if (pos != -1) {
                        String ip = mapping.substring(0, pos);
                        String vpn = mapping.substring(pos + 1);
                        Community community = null;

                        pos = vpn.indexOf(COMMUNITY_SEPERATOR);
                        TunneledIpRange tir;
                        if (pos != -1) {
                            String commString = vpn.substring(pos + 1);
                            vpn = vpn.substring(0, pos);
                            community = new Community(commString, vpn);
                            tir = new TunneledIpRange(IPUtilities.parseToRange(ip), community);
                        } else {
                            tir = new TunneledIpRange(IPUtilities.parseToRange(ip), vpn);
                        }                        
                        if (tunneledIpRangeList.size() > 0) {
                            for (int k = 0; k < tunneledIpRangeList.size(); k++) {
                                TunneledIpRange existing = (TunneledIpRange)
                                tunneledIpRangeList.get(k);
                                if (!tir.getVpn().equals(existing.getVpn()) &&
                                        (existing.getIpRange().getIpMask() != 0
                                        || tir.getIpRange().getIpMask() != 0)) {
                                    // Multiple 0.0.0.0/0 entries with different VPNs are allowed
                                    throw new SubscriberMappingException(existing + " and " +
                                            tir +
                                            " are part of two different VPNs");
                                }
                            }
                        }
                        // The duplicate check comes after the VPN check, so a repeated entry must
                        // still agree on its VPN.
                        String key = tir.toString();
                        if (seen.get(key) == null) {
                            tunneledIpRangeList.add(tir);
                            seen.put(key, tir);
                        } else {
                            logcat.debug("Duplicate tunneled IP detected: "+ key);
                        }
                    } else {
                        // Without '@' the mapping is a plain range, merged against any stored
                        // range that contains it or that it contains.
                        IpRange ipRange = IPUtilities.parseToRange(mapping);

                        boolean addRange = true;
                        for (int k = 0; k < ipRangeList.size(); k++) {
                            IpRange existing = (IpRange) ipRangeList.get(k);
                            if (existing.contains(ipRange)) {
                                addRange = false;
                                logcat.debug("Duplicate IP range detected: " + ipRange.toString()
                                        + " and " + existing.toString());
                                break;
                            } else if (ipRange.contains(existing)) {
                                ipRangeList.remove(k);
                                logcat.debug("Duplicate IP range detected: " + ipRange.toString()
                                        + " and " + existing.toString());
                                break;
                            }
                        }
                        if (addRange) {
                            ipRangeList.add(ipRange);
                        }
                    }
                    break;
                case TYPE_VPN:
                    {
                        // The whole mapping string is the VPN name, with no '@' split and no check
                        // against other VPNs here.
                        String vpn = mappings[i];

                        // A VPN mapping always covers the full range 0.0.0.0/0
                        TunneledIpRange tir = new TunneledIpRange(IPUtilities.parseToRange(FULL_RANGE_IP), vpn); 
                        String key = tir.toString();
                        if (seen.get(key) == null) {
                            tunneledIpRangeList.add(tir);
                            seen.put(key, tir);
                        }
                    }
                    break;
                case TYPE_COMMUNITY:
                    // Community mappings must read "community@vpn"; a mapping without '@' throws.
                    pos = mapping.indexOf(VPN_SEPARATOR);
                    if (pos == -1) {
                        throw new
                        SubscriberMappingException("Vpn is required for community mapping.");
                    }

                    String comm = mapping.substring(0, pos);
                    String vpn = mapping.substring(pos + 1);

                    Community community = new Community(comm, vpn);
                    // All communities must share one VPN; the first mismatch with a stored
                    // community throws.
                    if (commList.size() > 0) {
                        for (int k = 0; k < commList.size(); k++) {
                            Community existing = (Community) commList.get(k);
                            if (!community.getVpn().equals(existing.getVpn())) {
                                throw new SubscriberMappingException(existing + " and " +
                                        community +
                                        " are part of two different VPNs");
                            }
                        }
                    }
                    String key = community.toString();
                    if (seen.get(key) == null) {
                        commList.add(community);
                        seen.put(key, community);
                    } else {
                        logcat.debug("Duplicate community detected: " + key);
                    }
                    break;
                // Any type code other than 0, 1 or 2 throws, even after earlier mappings parsed.
                default:
                    throw new SubscriberMappingException("Mapping type " + mappingTypes[j] +
                            " is not supported");
            }
            // Keeps j at 0 when one type covers every mapping.
            if (mappingTypes.length != 1) {
                j++;
            }
        }

        // Empty groups stay null rather than becoming zero-length arrays, so isEmpty and toString
        // skip them.
        if (ipRangeList.size() > 0) {
            ipRanges = new IpRange[ipRangeList.size()];
            ipRangeList.toArray(ipRanges);
        }

        if (tunneledIpRangeList.size() > 0) {
            tunneledIpRanges = new TunneledIpRange[tunneledIpRangeList.size()];
            tunneledIpRangeList.toArray(tunneledIpRanges);
        }

        if (commList.size() > 0) {
            communities = new Community[commList.size()];
            commList.toArray(communities);
        }

        // Plain ranges may not be combined with tunneled ranges or communities, but tunneled
        // ranges and communities may be. The check runs only after every entry has parsed.
        if ((ipRangeList.size() > 0 && tunneledIpRangeList.size() > 0)
                || (ipRangeList.size() > 0 && commList.size() > 0)) {
            throw new SubscriberMappingException("Different mapping types are not allowed together");
        }

        // Translation runs only once validation has passed; each method skips a null group.
        translateIpRanges();
        translateTunneledIpRanges();
        translateCommunities();
    }

    /**
     * Stores the caller's array and derives ips and sigbits from it; this path does no
     * de-duplication or conflict checks.
     */
    public SubscriberMappings(IpRange[] ipRanges) {
        this.ipRanges = ipRanges;
        translateIpRanges();
    }

    /**
     * Takes prebuilt groups as given, then derives the flat arrays for each non-null one.
     */
    public SubscriberMappings(IpRange[] ipRanges, TunneledIpRange[] tunneledIpRanges) {
        this.ipRanges = ipRanges;
        this.tunneledIpRanges = tunneledIpRanges;
        translateIpRanges();
        translateTunneledIpRanges();
    }

    public SubscriberMappings(IpRange[] ipRanges,
            TunneledIpRange[] tunneledIpRanges,
            Community[] communities) {
        this.ipRanges = ipRanges;
        this.tunneledIpRanges = tunneledIpRanges;
        this.communities = communities;
        translateIpRanges();
        translateTunneledIpRanges();
        translateCommunities();
    }

    /**
     * Builds ranges from address and prefix-length pairs and keeps the given arrays as the flat
     * form; sigbits must be at least as long as ips.
     */
    SubscriberMappings(long[] ips, int[] sigbits)
    throws SubscriberMappingException {
        if (ips != null) {
            ipRanges = new IpRange[ips.length];
            for (int i = 0; i < ips.length; i++) {
                ipRanges[i] = IpRange.createFromMask(ips[i], sigbits[i]);
            }
        }
        this.ips = ips;
        this.sigbits = sigbits;
    }

    /**
     * Only the VPN count is checked against the address count. tunneledSigbits must be at least as
     * long too.
     */
    SubscriberMappings(long[] tunneledIps,
            int[] tunneledSigbits,
            String[] vpns)
    throws SubscriberMappingException {
        // The count check runs only when both arrays are non-null.
        if (tunneledIps != null && vpns != null &&
                tunneledIps.length != vpns.length) {
            throw new SubscriberMappingException("Got " + tunneledIps.length + " mappings and " +
                    vpns.length + " vpn names.  " +
                    "Number of vpn names must be the same as number of mappings.");
        }
        if (tunneledIps != null) {
            tunneledIpRanges = new TunneledIpRange[tunneledIps.length];
            for (int i = 0; i < tunneledIps.length; i++) {
                tunneledIpRanges[i] = new
                TunneledIpRange(IpRange.createFromMask(tunneledIps[i],
                        tunneledSigbits[i]), vpns[i]);
            }
        }
        this.tunneledIps = tunneledIps;
        this.tunneledSigbits = tunneledSigbits;
        this.vpns = vpns;
    }

    /**
     * Lists each non-null group in the order IP, tunneled, communities, each followed by a space;
     * with no groups the result is an empty string.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        if (ipRanges != null) {
            buf.append("IP Ranges: (");
            for (int i = 0; i < ipRanges.length; i++) {
                if (i > 0) {
                    buf.append(",");
                }
                buf.append(ipRanges[i].toString());
            }
            buf.append(") ");
        }

        if (tunneledIpRanges != null) {
            buf.append("Tunneled IP Ranges: (");
            for (int i = 0; i < tunneledIpRanges.length; i++) {
                if (i > 0) {
                    buf.append(",");
                }
                buf.append(tunneledIpRanges[i].toString());
            }
            buf.append(") ");
        }

        if (communities != null) {
            buf.append("Communities: (");
            for (int i = 0; i < communities.length; i++) {
                if (i > 0) {
                    buf.append(",");
                }
                // Communities print through getCommunityAsString, not toString.
                buf.append(communities[i].getCommunityAsString());
            }
            buf.append(") ");
        }
        return buf.toString();
    }    

    /**
     * Rebuilds ips and sigbits from ipRanges and leaves them unchanged when ipRanges is null.
     */
    void translateIpRanges() {
        if (ipRanges != null) {
            ips = new long[ipRanges.length];
            sigbits = new int[ipRanges.length];
            for (int i = 0; i < ips.length; i++) {
                ips[i] = ipRanges[i].getIpAddr();
                sigbits[i] = ipRanges[i].getNumOfSignificantBits();
            }
        }
    }

    /**
     * Fills four parallel arrays from tunneledIpRanges; index i in each refers to the same range.
     */
    void translateTunneledIpRanges() {
        if (tunneledIpRanges != null) {
            tunneledIps = new long[tunneledIpRanges.length];
            tunneledSigbits = new int[tunneledIpRanges.length];
            vpns = new String[tunneledIpRanges.length];
            communitiesOfTunneledIps = new long[tunneledIpRanges.length];
            for (int i = 0; i < tunneledIpRanges.length; i++) {
                tunneledIps[i] = tunneledIpRanges[i].getIpRange().getIpAddr();
                tunneledSigbits[i] = tunneledIpRanges[i].getIpRange().getNumOfSignificantBits();
                vpns[i] = tunneledIpRanges[i].getVpn();
                if (tunneledIpRanges[i].getCommunity() == null) {
                    communitiesOfTunneledIps[i] = -1;
                } else {
                    communitiesOfTunneledIps[i] = tunneledIpRanges[i].getCommunity().
                    getCommunity();
                }
            }
        }
    }

    /**
     * Rebuilds comms and commVpns from communities, pairing them by index.
     */
    void translateCommunities() {
        if (communities != null) {
            comms = new long[communities.length];
            commVpns = new String[communities.length];
            for (int i = 0; i < communities.length; i++) {
                comms[i] = communities[i].getCommunity();
                commVpns[i] = communities[i].getVpn();
            }
        }
    }
}
