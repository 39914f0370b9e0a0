/*
 * Tests that the WMSConstants status codes are distinct and map to their messages, and how
 * WMSTypes sorts message types into groups and subgroups.
 */
package com.adventnet.wms.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class WMSConstantsTest {

    @Test
    public void statusCodesAndMessages() {
        int[] codes = {WMSConstants.INVISIBLE, WMSConstants.BUSY, WMSConstants.IDLE, WMSConstants.ONLINE,
                WMSConstants.OFFLINE, WMSConstants.ENGAGED, WMSConstants.AWAY};
        // Each pair is compared once, i against every later j: 7 codes give 21 checks that no two
        // statuses share a value.
        for (int i = 0; i < codes.length; i++) {
            for (int j = i + 1; j < codes.length; j++) {
                assertNotEquals(codes[i], codes[j]);
            }
        }
        assertEquals(WMSConstants.ONLINE_CSTATUS, WMSConstants.getStatusMessage(WMSConstants.ONLINE));
        assertEquals(WMSConstants.BUSY_CSTATUS, WMSConstants.getStatusMessage(WMSConstants.BUSY));
        assertEquals(WMSConstants.AWAY_CSTATUS, WMSConstants.getStatusMessage(WMSConstants.AWAY));
        // Codes with no known status fall back to the offline message.
        assertEquals("an unknown code shows as offline", WMSConstants.OFFLINE_CSTATUS, WMSConstants.getStatusMessage(999));
    }

    @Test
    public void messageTypeGroups() {
        assertEquals("control", WMSTypes.Group(WMSTypes.WM_RECONNECT));
        assertEquals("group", WMSTypes.Group(WMSTypes.CT_TXT_MSG));
        assertEquals("direct", WMSTypes.Group(WMSTypes.CONTACT_INFO));
        assertEquals("dms", WMSTypes.Group(WMSTypes.WM_DMS_MSG));
        // A type outside every group lands in others.
        assertEquals("others", WMSTypes.Group(123456));
        assertEquals("-11", WMSTypes.subGroup(WMSTypes.WM_WS_DISCONNECT));
    }
}
