package com.adventnet.wms.common.components.net.util;

import com.adventnet.wms.common.WmsUIDGenerator;
import com.adventnet.wms.common.exception.WMSException;
import org.junit.Test;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.*;

public class WCPSessionIDGeneratorTest {

    @Test
    public void sessionIdsAreUniqueAndMarked() throws Exception {
        try {
            WmsUIDGenerator.initialize(100L, 2L);
        } catch (WMSException alreadyInitialized) {
        }
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    try {
                        ids.add(WCPSessionIDGenerator.getUniqueId());
                    } catch (WMSException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(8000, ids.size());
        long mask = (1L << 62) | (1L << 60);
        for (long id : ids) {
            assertEquals(mask, id & mask);
            assertTrue(id > 0);
        }
    }
}
