/*
 * Tests how SubscriberMappings turns mapping strings and their type codes into plain IP ranges,
 * tunneled ranges with a VPN and optional community, VPN names and communities. It also tests
 * which combinations are refused with SubscriberMappingException. Results are checked through the
 * packed arrays the getters return and through toString.
 */
package com.lorsaza.management.smm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SubscriberMappingsTest {
    private static final short IP = SubscriberMappings.TYPE_IP;
    private static final short VPN = SubscriberMappings.TYPE_VPN;
    private static final short COMM = SubscriberMappings.TYPE_COMMUNITY;

    @Test
    public void ipRangesDropDuplicatesAndContainedRanges() throws Exception {
        SubscriberMappings m = new SubscriberMappings(
                new String[] { "10.0.0.1", "10.1.2.0/24", "10.1.0.0/16", "10.1.3.4", "10.0.0.1" },
                SubscriberMappings.ALL_IP_MAPPINGS);
        assertArrayEquals(new long[] { 0x0A000001L, 0x0A010000L }, m.getIPs());
        assertArrayEquals(new int[] { 32, 16 }, m.getSigbits());
        // With no tunneled mappings, the getter returns null rather than an empty array.
        assertNull(m.getTunneledIPs());
        assertEquals("IP Ranges: (10.0.0.1/32,10.1.0.0/16) ", m.toString());
    }

    @Test
    public void tunneledRangesVpnsAndCommunities() throws Exception {
        SubscriberMappings m = new SubscriberMappings(
                new String[] { "10.0.0.0/8@vpnA:1:2", "10.0.0.0/8@vpnA:1:2", "vpnA", "vpnA", "100@vpnA" },
                new short[] { IP, IP, VPN, VPN, COMM });
        // The repeated tunneled range and the repeated "vpnA" are each kept once. The VPN-typed
        // "vpnA" becomes the whole range, address 0 with 0 bits.
        assertArrayEquals(new long[] { 0x0A000000L, 0 }, m.getTunneledIPs());
        assertArrayEquals(new int[] { 8, 0 }, m.getTunnneledSigbits());
        assertArrayEquals(new String[] { "vpnA", "vpnA" }, m.getTunneledVpns());
        // Community 1:2 packs as 1 * 65536 + 2 = 65538; the VPN-only entry has no community and
        // reports -1.
        assertArrayEquals(new long[] { 65538, -1 }, m.getCommunitiesOfTunneledIps());
        assertArrayEquals(new long[] { 100 }, m.getCommunitiesAsLongArray());
        assertArrayEquals(new String[] { "vpnA" }, m.getCommunityVpns());
        assertEquals("Tunneled IP Ranges: (10.0.0.0/8@vpnA:1:2,0.0.0.0/0@vpnA) Communities: (100) ",
                m.toString());

        // Whole-range tunneled mappings may name different VPNs.
        m = new SubscriberMappings(new String[] { "0.0.0.0/0@a", "0.0.0.0/0@b" }, SubscriberMappings.ALL_IP_MAPPINGS);
        assertArrayEquals(new String[] { "a", "b" }, m.getTunneledVpns());
        // Null mappings and types give an empty object, not an error; the cast picks the String[]
        // constructor.
        assertTrue(new SubscriberMappings((String[]) null, null).isEmpty());

        // The packed form keeps the VPN names it was given.
        m = new SubscriberMappings(new long[] { 0x0A000000L }, new int[] { 8 }, new String[] { "vpnA" });
        assertArrayEquals(new String[] { "vpnA" }, m.getTunneledVpns());
    }

    @Test
    public void conflictsAndBadInputAreRefused() {
        assertRefused(new String[] { " " }, SubscriberMappings.ALL_IP_MAPPINGS);
        // Two mappings with three types are refused because the lengths differ.
        assertRefused(new String[] { "10.0.0.1", "10.0.0.2" }, new short[] { IP, IP, IP });
        assertRefused(new String[] { "10.0.0.0/8@a", "0.0.0.0/0@b" }, SubscriberMappings.ALL_IP_MAPPINGS);
        assertRefused(new String[] { "1@a", "2@b" }, SubscriberMappings.ALL_COMMUNITY_MAPPINGS);
        // A community without an @vpn part is refused.
        assertRefused(new String[] { "100" }, SubscriberMappings.ALL_COMMUNITY_MAPPINGS);
        // 7 is not one of the type codes, so the mapping is refused.
        assertRefused(new String[] { "10.0.0.1" }, new short[] { 7 });
        // A plain range cannot be mixed with a tunneled one; the next line refuses a plain range
        // mixed with a community.
        assertRefused(new String[] { "10.0.0.1", "10.0.0.0/8@a" }, SubscriberMappings.ALL_IP_MAPPINGS);
        assertRefused(new String[] { "10.0.0.1", "1@a" }, new short[] { IP, COMM });
        try {
            // An octet of 256 must surface as IllegalArgumentException from address parsing, not
            // as SubscriberMappingException.
            new SubscriberMappings(new String[] { "10.0.0.256" }, SubscriberMappings.ALL_IP_MAPPINGS);
            fail("bad address accepted");
        } catch (IllegalArgumentException expected) {
        } catch (SubscriberMappingException e) {
            fail(e.toString());
        }
    }

    private static void assertRefused(String[] mappings, short[] types) {
        try {
            new SubscriberMappings(mappings, types);
            fail("accepted " + java.util.Arrays.toString(mappings));
        } catch (SubscriberMappingException expected) {
        }
    }
}
