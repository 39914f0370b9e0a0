package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.components.net.WCPSessionManager;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPPacket;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CallBack Notify Handler
 *
 */
public class WCPCBNotifyHandler {

    private Logger logger = Logger.getLogger(WCPCBNotifyHandler.class.getName());
    private ArrayBlockingQueue<Runnable> bq = null;
    private volatile boolean closed = false;
    private WCPClientConnPool connPool = null;
    private ThreadPoolExecutor tpe = null;

    /**
     * Initialies WCPCBNotifyHandler for WCPClientConnPool
     * @param connPool WCPClientConnPool
     * @param queueSize Queue Size
     */
    public WCPCBNotifyHandler(WCPClientConnPool connPool, int queueSize) {
        this.connPool = connPool;
        // The queue is bounded by queueSize. Once it is full, execute rejects with
        // RejectedExecutionException, and putData logs that and drops the packet.
        bq = new ArrayBlockingQueue(queueSize);
        // There is a single worker thread, so notify packets run one at a time in arrival order.
        // The 5 second keep-alive only matters once setPoolSize raises the maximum above the core
        // size.
        tpe = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, bq);
    }

    /**
     * Put WCPPacket into ThreadPool
     * @param poolName Pool Name
     * @param ip IP
     * @param packet WCPPacket
     */
    public void putData(String poolName, String ip, WCPPacket packet) {
        try {
            // Once closed, new packets are dropped silently. Tasks already queued still run:
            // close shuts the executor down, which lets them finish.
            if (!closed) {
                tpe.execute(new WCPCallBackNotifier(new WCPCBEvent(poolName, ip, packet)));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "putData", ex);
        }
    }

    /**
     * Close CallBack Handler
     */
    public void closeCBNotifyHandler() {
        // This stops new submissions; the worker thread ends once the queued tasks have run.
        closed = true;
        tpe.shutdown();
    }

    /**
     * Sets Pool Size
     * @param corePoolSize Core Pool Size
     * @param maxPoolSize Max Pool Size
     */
    public void setPoolSize(int corePoolSize, int maxPoolSize) {
        // ThreadPoolExecutor refuses a core above the max and a max below the core, so the max is
        // raised first (never below the current core), then core is set, then the max itself.
        tpe.setMaximumPoolSize(Math.max(maxPoolSize, tpe.getCorePoolSize()));
        tpe.setCorePoolSize(corePoolSize);
        tpe.setMaximumPoolSize(maxPoolSize);
    }

    /**
     * Returns Core Pool Size
     * @return int corePool Size
     */
    public int getCorePoolSize() {
        return tpe.getCorePoolSize();
    }

    /**
     *
     * Returns Max Pool Size
     * @return int Max Pool Size
     */
    public int getMaxPoolSize() {
        return tpe.getMaximumPoolSize();
    }

    /**
     * CallBack Notifier
     */
    class WCPCallBackNotifier implements Runnable {

        private Logger logger = Logger.getLogger(WCPCallBackNotifier.class.getName());
        WCPCBEvent cbe = null;

        public WCPCallBackNotifier(WCPCBEvent cbe) {
            this.cbe = cbe;
        }

        @Override
        public void run() {
            long execTime = System.currentTimeMillis();
            try {
                // Only packet type 4, the notify type that onMessage in WCPBIOClientConn hands to
                // the pool, is processed. Every other type is logged and ignored.
                if (cbe.getWCPPacket().getPacketType() == 4) {
                    WCPSessionManager.processNotifyPackets(connPool.getContext(), cbe.getSource(), cbe.getIP(), new String(cbe.getWCPPacket().getPayLoadData(), "UTF-8"));
                } else {
                    logger.warning("Invalid packet inside CallBack Handler; packetType=" + cbe.getWCPPacket().getPacketType() + " ConnPool="+connPool.getPoolName());
                }
            } catch (Exception ex) {
                WCPStats.addWCPErrorStats("WCPCallBackNotifier-run", connPool.getApiName(), connPool.getPrd(), connPool.getPoolName(), ex.getMessage());
                logger.log(Level.WARNING, "While execute Notify", ex);
            } finally {
                // Execution time is recorded in finally, so it is counted for failed and ignored
                // packets too.
                WCPStats.addExecutionTime("WCPCallBackNotifier", connPool.getApiName(), connPool.getPrd(), connPool.getPoolName(), (System.currentTimeMillis() - execTime));

            }
        }
    }
}
