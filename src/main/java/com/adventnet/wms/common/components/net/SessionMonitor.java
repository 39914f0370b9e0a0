/*
 * A daemon thread that, once per monitor interval, records the live stats of every dispatcher pool
 * over the time actually elapsed, and refreshes from the admin server the seeds of each pool that
 * is not domain based. A failure in one pool is logged and the other pools are still handled. The
 * interval is read again on every pass.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.components.net.util.WCPAdminUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every wms.wcp.monitorinterval milliseconds records the live stats of each pool and refreshes
 * the seeds of the pools that take them from the admin server.
 */
class SessionMonitor extends Thread {

    private static final Logger LOGGER = Logger.getLogger(SessionMonitor.class.getName());

    SessionMonitor() {
        super("WCP/SessionMonitor");
        setDaemon(true);
    }

    @Override
    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(WCPConfManager.getSessionMonitorInterval());
            } catch (InterruptedException e) {
                return;
            }
            // Measuring elapsed time from real timestamps includes the work done, not just the
            // sleep; for example a 5000 ms sleep plus 200 ms of work gives 5200.
            long now = System.currentTimeMillis();
            Hashtable<String, WCPClientConnPool> pools = WCPAPIDispatcher.getConnPoolMap();
            // When the map is null, last is not updated, so the next pass's elapsed time also
            // covers this skipped one.
            if (pools == null) {
                continue;
            }
            // Iterating over a copy means pools can be added or removed during the walk.
            for (WCPClientConnPool pool : new ArrayList<WCPClientConnPool>(pools.values())) {
                try {
                    pool.addLiveStats(now - last);
                    if (!pool.isDomainBased()) {
                        WCPAdminUtil.refreshWCPDispatcherSeedsList(pool.getPoolName(), pool.getApiName(), pool.getContext());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "[WCP] SessionMonitor failed for poolName=" + pool.getPoolName(), e);
                }
            }
            last = now;
        }
    }
}
