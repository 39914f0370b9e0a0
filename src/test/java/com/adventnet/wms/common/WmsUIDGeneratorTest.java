/*
 * Checks that WmsUIDGenerator refuses ids before initialize and refuses a second initialize. It
 * then checks that four threads drawing 5000 ids each get distinct positive ids below 2^59.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSException;
import org.junit.Test;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WmsUIDGeneratorTest {

    @Test
    public void idsAreUniqueAcrossThreadsOnceInitialized() throws Exception {
        // Must run first in this class, since once initialize is called getUniqueId no longer
        // throws.
        try {
            WmsUIDGenerator.getUniqueId();
            fail("id given before initialize");
        } catch (WMSException expected) {
        }
        WmsUIDGenerator.initialize(100L, 2L);
        try {
            WmsUIDGenerator.initialize(101L, 2L);
            fail("initialized twice");
        } catch (WMSException expected) {
        }
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 5000; i++) {
                    try {
                        long id = WmsUIDGenerator.getUniqueId();
                        // An assertion failing here ends only its worker thread, which then shows
                        // up as fewer ids in the count below.
                        assertTrue(id > 0 && id < (1L << 59));
                        ids.add(id);
                    } catch (WMSException e) {
                        throw new AssertionError(e);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // 4 threads × 5000 ids = 20000; a set of that size means no id was given twice.
        assertEquals(20000, ids.size());
    }
}
