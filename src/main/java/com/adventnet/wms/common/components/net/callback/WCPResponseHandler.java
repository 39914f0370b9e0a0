package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPPacket;

import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Response Handler
 *
 */
public class WCPResponseHandler {

    private Logger logger = Logger.getLogger(WCPCBNotifyHandler.class.getName());
    private ArrayBlockingQueue<Runnable> bq = null;
    private volatile boolean closed = false;
    private WCPClientConnPool connPool = null;
    private ThreadPoolExecutor tpe = null;

    /**
     * Initialies WCPResponseHandler for WCPClientConnPool
     * @param connPool WCPClientConnPool
     * @param queueSize Queue Size
     */
    public WCPResponseHandler(WCPClientConnPool connPool, int queueSize) {
        this.connPool = connPool;
        // This queue is bounded the same way as in WCPCBNotifyHandler. On overflow, execute throws
        // and putData logs it and drops the response.
        bq = new ArrayBlockingQueue(queueSize);
        // A single worker completes futures one at a time, in arrival order.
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
            // After closeCBNotifyHandler, responses are dropped and their futures are never
            // completed by this handler.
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
        closed = true;
        tpe.shutdown();
    }

    /**
     * Sets Pool Size
     * @param corePoolSize Core Pool Size
     * @param maxPoolSize Max Pool Size
     */
    public void setPoolSize(int corePoolSize, int maxPoolSize) {
        // The max first, never below the current core, as in WCPCBNotifyHandler.setPoolSize.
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
     * This counts responses waiting in the queue and excludes the one currently running.
     */
    public long getQueueSize() {
    	return bq.size();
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

                // Only response packets (type 8) are handled here. Other types are logged and
                // skipped.
                if (cbe.getWCPPacket().getPacketType() == 8) {
                    String id = cbe.getWCPPacket().getHeaderAsTable().get("reqid");
                    // The reqid has the form poolName@remoteIp@sid@reqId, built in
                    // WCPBIOClientConn.poll. An id with fewer than four parts throws
                    // ArrayIndexOutOfBoundsException, which is logged by the catch below.
                    String splt[] = id.split("@");
                    String clusterName = splt[0];
                    String ip = splt[1];
                    String sid = splt[2];
                    String reqid = splt[3];
                    // The payload is read before the future is taken, so one that cannot be read
                    // leaves the request pending until it times out with 408.
                    String data = new String(cbe.getWCPPacket().getPayLoadData(), "UTF-8");
                    Hashtable<String, String> ht = (Hashtable<String, String>) HttpDataWraper.getObject(data);
                    WCPResponse res = new WCPResponse(ht);
                    WCPFuture future = connPool.removeWCPFutureObj(reqid);
                    if(future != null) {
                        future.setResponse(res);                        
                    } else {
                    	logger.info("[WCP][No WCPFutureObject]["+connPool.getPoolName()+"]["+clusterName+"]["+ip+"]["+sid+"]["+reqid+"]");
                    }
                } else {
                    logger.warning("Invalid packet inside WCPResponse Handler; packetType=" + cbe.getWCPPacket().getPacketType() + " ConnPool="+connPool.getPoolName());
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "While execute Notify", ex);
            } finally {
                WCPStats.addExecutionTime("WCPResponseHandler", connPool.getApiName(), connPool.getPrd(), connPool.getPoolName(), (System.currentTimeMillis() - execTime));

            }
        }
    }
}
