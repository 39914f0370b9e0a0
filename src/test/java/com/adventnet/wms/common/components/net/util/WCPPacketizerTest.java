/*
 * Round-trips WCPPacket through WCPPacketizer. A full packet with id, type, flag, net-in time,
 * header table, payload type and payload must read back field for field. The short id, type and
 * payload-type form must read back with no net-in time, header or payload. Truncated, extended,
 * wrongly sized and too-short byte arrays must all be refused.
 */
package com.adventnet.wms.common.components.net.util;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

import static org.junit.Assert.*;

public class WCPPacketizerTest {

    @Test
    public void packetRoundTrip() throws Exception {
        Hashtable<String, String> header = new Hashtable<String, String>();
        header.put("reqid", "pool@10.0.0.1@77@5");
        // Non-ASCII keys and values check that the header survives encoding and decoding
        // unchanged.
        header.put("név", "värde ✓");
        byte[] payLoad = "{\"uri\":\"a/b\"}".getBytes("UTF-8");
        // The packet is built with id -1 and then given 42, so the id set later is the one that
        // gets written.
        WCPPacket packet = WCPPacketizer.getPacketFromData(-1L, 7, 9L, header, 4, payLoad);
        packet.setPacketId(42L);
        packet.setNetInTime(1700000000123L);

        WCPPacket read = WCPPacketizer.getDataFromPacket(packet.getCompletePacketData());
        assertEquals(42L, read.getPacketId());
        assertEquals(7, read.getPacketType());
        assertEquals(9L, read.getFlag());
        assertEquals(1700000000123L, read.getNetInTime());
        assertEquals(header, read.getHeaderAsTable());
        assertEquals(4, read.getPayLoadType());
        assertArrayEquals(payLoad, read.getPayLoadData());

        WCPPacket ack = WCPPacketizer.getDataFromPacket(WCPPacketizer.getPacketFromData(42L, 2, 7).getCompletePacketData());
        assertEquals(42L, ack.getPacketId());
        assertEquals(2, ack.getPacketType());
        assertEquals(7, ack.getPayLoadType());
        // The short form writes no net-in time, which reads back as -1.
        assertEquals(-1L, ack.getNetInTime());
        assertTrue(ack.getHeaderAsTable().isEmpty());
        assertEquals(0, ack.getPayLoadData().length);
    }

    @Test
    public void malformedBytesRefused() {
        byte[] whole = WCPPacketizer.getPacketFromData(1L, 1, 0L, null, 0, new byte[]{1, 2, 3}).getCompletePacketData();
        byte[] longer = Arrays.copyOf(whole, whole.length + 1);
        byte[] badLength = whole.clone();
        // Writes 1000 over the four bytes just ahead of the 3-byte payload, which start 3 + 4 = 7
        // bytes from the end.
        ByteBuffer.wrap(badLength).putInt(whole.length - 7, 1000);
        // Four cases: one byte short, one byte extra, a length of 1000 that does not match, and 5
        // zero bytes.
        for (byte[] bytes : new byte[][]{Arrays.copyOf(whole, whole.length - 1), longer, badLength, new byte[5]}) {
            try {
                WCPPacketizer.getDataFromPacket(bytes);
                fail("read " + bytes.length + " malformed bytes");
            } catch (Exception expected) {
            }
        }
    }
}
