/*
 * Tests how IP.toIP parses text into IPv4 or IPv6 objects, along with their canonical text, prefix
 * masks, IPMask parsing and equality across the two families.
 */
package lanvovia.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** IP addresses. */
public class IPTest {
    @Test
    public void parseAndPrint() throws Exception {
        assertTrue(IP.toIP("192.168.0.1") instanceof IPv4);
        assertEquals("192.168.0.1", IP.toIP(" 192.168.0.1 ").toString());
        String[][] v6 = { { "2001:db8::1", "2001:db8::1" }, { "::1", "::1" }, { "1::", "1::" }, { "::", "::" },
                { "fe80::1%eth0", "fe80::1" }, { "::ffff:1.2.3.4", "::ffff:102:304" },
                { "2001:0db8:0:0:0:0:0:1", "2001:db8::1" }, { "1:2:3:4:5:6:7:8", "1:2:3:4:5:6:7:8" },
                // Ties keep the first run.
                { "2001:db8:0:0:1:0:0:1", "2001:db8::1:0:0:1" }, { "1:0:2:3:4:5:6:7", "1::2:3:4:5:6:7" },
                { "::2:3:4:5:6:7:8", "::2:3:4:5:6:7:8" }, { "1:2:3:4:5:6:7::", "1:2:3:4:5:6:7::" } };
        for (String[] t : v6) {
            IP ip = IP.toIP(t[0]);
            assertTrue(t[0], ip instanceof IPv6);
            assertEquals(t[0], t[1], ip.toString());
        }
        // Malformed text yields null rather than an exception.
        for (String bad : new String[] { "256.1.1.1", "1.2.3", "1.2.3.4.5", "1.2.3.-4", "1:2:3", "1::2::3", "1:2:3:4:5:6:7:8:9",
                "12345::", "g::1", "", ":1:2:3", "1:2:3:", "1:::2", "1:2:3:4:5:6:7:8:", "1::2:3:4:5:6:7:8" })
            assertNull(bad, IP.toIP(bad));
    }

    @Test
    public void masks() throws Exception {
        IP ip = IP.toIP("192.168.255.255");
        assertEquals("192.168.0.0", ip.mask(16).toString());
        // mask keeps the top n bits: 23 bits leave 255 & 0xFE = 254 in the third octet, and 25
        // bits leave 255 & 0x80 = 128 in the fourth.
        assertEquals("192.168.254.0", ip.mask(23).toString());
        assertEquals("192.168.255.128", ip.mask(25).toString());
        // A negative length clears every bit, a length over 32 leaves the address whole, and the
        // original address is not changed.
        assertEquals("0.0.0.0", ip.mask(-1).toString());
        assertEquals("192.168.255.255", ip.mask(33).toString());
        assertEquals("192.168.255.255", ip.toString());
        assertEquals("2001:db8::", IP.toIP("2001:db8:ffff::1").mask(32).toString());
        IP.IPMask m = new IP.IPMask("10.1.2.3/8");
        assertEquals(8, m.getMask());
        // IPMask keeps the address unmasked and prints it back with its length, and without a
        // length an IPv6 mask is 128.
        assertEquals("10.1.2.3/8", m.toString());
        assertEquals(128, new IP.IPMask("::1").getMask());
        for (String bad : new String[] { "10.0.0.0/x", "10.0.0.0/8/8", "x/8" }) {
            try {
                new IP.IPMask(bad);
                fail(bad);
            } catch (IP.IPFormatException e) {
            }
        }
    }

    @Test
    public void equality() {
        IP v4 = IP.toIP("1.2.3.4");
        IP v6 = IP.toIP("::ffff:1.2.3.4");
        assertEquals(v4, IP.toIP("1.2.3.4"));
        assertEquals(v4.hashCode(), IP.toIP("1.2.3.4").hashCode());
        assertNotEquals(v4, v6);
        // equalsLowBit compares only the low 32 bits, so the IPv4 address and its mapped IPv6 form
        // match in either direction.
        assertTrue(v4.equalsLowBit(v6));
        assertTrue(v6.equalsLowBit(v4));
        assertFalse(v4.equalsLowBit(IP.toIP("::1.2.3.5")));
        assertEquals(IP.toIP("::1"), IP.toIP("0:0:0:0:0:0:0:1"));
    }
}
