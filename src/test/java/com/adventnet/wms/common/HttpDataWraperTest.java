/*
 * Checks that HttpDataWraper turns a table of lists, numbers, booleans and nested tables into a
 * string and back into an equal table, and how getObject reads bare strings.
 */
package com.adventnet.wms.common;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import static org.junit.Assert.assertEquals;

public class HttpDataWraperTest {

    @Test
    public void objectsListsTimesAndPlainText() {
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("ips", new ArrayList<>(Arrays.asList("127.0.0.1:1", "127.0.0.1:2")));
        table.put("n", 5);
        table.put("ok", true);
        table.put("nested", new Hashtable<>(java.util.Collections.singletonMap("k", "v")));
        Hashtable back = (Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(table));
        assertEquals(table, back);
        // A string of digits comes back as a Long, not as text.
        assertEquals(1700000000123L, HttpDataWraper.getObject("1700000000123"));
        assertEquals("a-token-123", HttpDataWraper.getObject("a-token-123"));
        // Text that starts like JSON but does not parse is returned unchanged.
        assertEquals("[not json", HttpDataWraper.getObject("[not json"));
        assertEquals("plain", HttpDataWraper.getString("plain"));
    }
}
