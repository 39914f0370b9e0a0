/*
 * Checks that SubscriberData reads both its pipe-separated form and the list form that toString
 * and getList produce, keeping the presence key count, both contact flags and the last modified
 * time, and that version 2 is refused in either form.
 */
package com.adventnet.wms.common.presence;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SubscriberDataTest {

    @Test
    public void pipeFormAndListFormRoundTrip() throws IOException {
        // Field order: version, presence key count, is-my-contact, carries-my-contact, last
        // modified time.
        SubscriberData piped = new SubscriberData("1|5|true|false|1700000000123");
        assertEquals(5, piped.getPresenceKeyCount());
        assertTrue(piped.getIsMyContact());
        assertFalse(piped.getCarriesMyContact());
        assertEquals(1700000000123L, piped.getLastModifiedTime());

        String written = new SubscriberData(3, false, true, 1700000000999L).toString();
        SubscriberData read = new SubscriberData(written);
        assertEquals(3, read.getPresenceKeyCount());
        assertFalse(read.getIsMyContact());
        assertTrue(read.getCarriesMyContact());
        assertEquals(1700000000999L, read.getLastModifiedTime());
        // A SubscriberData rebuilt from getList yields the same list again.
        assertEquals(read.getList(), new SubscriberData(read.getList()).getList());
    }

    @Test
    public void unsupportedVersionRefusedInBothForms() {
        // The pipe form and the quoted list form both carry version 2, and each must throw an
        // IOException whose message contains "Unsupported".
        for (String data : new String[]{"2|5|true|false|1700000000123", "[\"2\",\"5\",\"true\",\"false\",\"1700000000123\"]"}) {
            try {
                new SubscriberData(data);
                fail("version 2 accepted: " + data);
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("Unsupported"));
            }
        }
    }
}
