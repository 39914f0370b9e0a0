/*
 * Checks that two session ids drawn one after the other, once the UID generator is initialized,
 * differ and both have bits 62 and 60 set.
 */
package com.adventnet.wms.common.components.net.util;

import com.adventnet.wms.common.WmsUIDGenerator;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class WCPSessionIDGeneratorTest {

    @Test
    public void sessionIdsAreUniqueAndMarked() throws Exception {
        WmsUIDGenerator.initialize(100L, 2L);
        // Bits 62 and 60 together; id & mask equals mask only when both bits are set in the id.
        long mask = (1L << 62) | (1L << 60);
        long first = WCPSessionIDGenerator.getUniqueId();
        long second = WCPSessionIDGenerator.getUniqueId();
        assertNotEquals(first, second);
        assertEquals(mask, first & mask);
        assertEquals(mask, second & mask);
    }
}
