package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.components.net.callback.WCPCBNotifyHandler;
import com.adventnet.wms.common.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.common.components.net.callback.WCPResponseHandler;
import com.adventnet.wms.common.components.net.connection.WCPBIOClientConn;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.common.components.net.util.WCPConstants;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPPacketizer;
import com.adventnet.wms.common.components.net.util.WCPSessionIDGenerator;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The connections of one pool: one WCPBIOClientConn per seed address, each with a session id of
 * its own, all taking data and requests from the pool's shared queue. Responses go to the pool's
 * WCPResponseHandler, notify packets to its WCPCBNotifyHandler and meta packets to its meta
 * thread. Pending requests are kept by their request key until answered or timed out.
 */
public class WCPClientConnPool {

    private static final Logger LOGGER = Logger.getLogger(WCPClientConnPool.class.getName());
    private static final long DATA_ADD_RETRY_WAIT = 100L;

    private final WCPClientConnPoolConfig config;
    /**
     * Bounded at ipQueueSize; sendPacket caps it lower, at maxDataPerConn for each open
     * connection.
     */
    private final ArrayBlockingQueue<WCPPacket> dataQueue;
    /** Connections by remoteIp@sid, with the queue of packets for that connection alone. */
    private final Hashtable<String, WCPBIOClientConn> connections = new Hashtable<String, WCPBIOClientConn>();
    /**
     * Uses the same keys as connections, and both maps change together.
     */
    private final Hashtable<String, LinkedBlockingQueue<WCPPacket>> connQueues = new Hashtable<String, LinkedBlockingQueue<WCPPacket>>();
    /**
     * Replaced as a whole in manageConnections and read under the pool's lock.
     */
    private List<String> seedList = new ArrayList<String>();
    /**
     * Guarded by its own lock, not the pool's.
     */
    private final Set<String> refusedIPs = new HashSet<String>();
    /**
     * Holds pending requests by request key; a key leaves only once, on a response or on a
     * timeout.
     */
    private final Hashtable<String, WCPFuture> futures = new Hashtable<String, WCPFuture>();
    /**
     * Request keys start at 1 and are unique within this pool only.
     */
    private final AtomicLong reqCounter = new AtomicLong(0);
    /**
     * Counts packets queued since the last addLiveStats, which resets it.
     */
    private final AtomicLong queuedCount = new AtomicLong(0);
    private final WCPCBNotifyHandler notifyHandler;
    private final WCPResponseHandler responseHandler;
    private final ThreadPoolExecutor metaHandler;
    /**
     * Volatile, so changes made at runtime reach senders that are already retrying.
     */
    private volatile int maxDataPerConn;
    private volatile int maxDataAddRetryCount;

    public WCPClientConnPool(String poolName, ArrayList<String> seeds, String context, String prd, String apiName, int ipQueueSize, int newConnThreshold, String uri, int port, int maxDataPerConn, int maxDataAddRetryCount) {
        this(new WCPClientConnPoolConfig(poolName, context, prd, apiName, null, "Unknown", ipQueueSize, newConnThreshold, uri, port, maxDataPerConn, maxDataAddRetryCount, false, false));
        // Connections open only after the config constructor has set every field.
        if (!seeds.isEmpty()) {
            manageConnections(seeds);
        }
    }

    public WCPClientConnPool(WCPClientConnPoolConfig config) {
        this.config = config;
        this.dataQueue = new ArrayBlockingQueue<WCPPacket>(config.getIpQueueSize());
        this.maxDataPerConn = config.getMaxDataPerConn();
        this.maxDataAddRetryCount = config.getMaxDataAddRetryCount();
        this.notifyHandler = new WCPCBNotifyHandler(this, config.getIpQueueSize());
        this.responseHandler = new WCPResponseHandler(this, config.getIpQueueSize());
        // One thread with a FIFO queue of ipQueueSize tasks, so meta packets run one at a time in
        // arrival order.
        this.metaHandler = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(config.getIpQueueSize()));
    }

    /**
     * Opens a connection to each new seed (one not refused while it stayed a seed) and closes
     * the connections to the seeds that are no longer in the list. Connections opened on a
     * server's redirect or add-connection stay.
     */
    public synchronized void manageConnections(List<String> seeds) {
        // Duplicates are dropped and the order kept: [a, b, a] gives [a, b].
        List<String> newSeeds = new ArrayList<String>(new LinkedHashSet<String>(seeds));
        synchronized (refusedIPs) {
            // A seed that left the list and came back is tried again.
            refusedIPs.retainAll(newSeeds);
        }
        for (String ip : seedList) {
            if (!newSeeds.contains(ip)) {
                // Seeds that left are closed before new ones are opened.
                closeConnections(ip);
            }
        }
        for (String ip : newSeeds) {
            // A seed that already has any connection, even one from a redirect, gets no more.
            if (getConnection(ip, null) == null && !isRefused(ip)) {
                createConnection(ip);
            }
        }
        seedList = newSeeds;
        LOGGER.info("[WCP][Seeds] poolName=" + getPoolName() + " seeds=" + newSeeds + " connections=" + connections.size());
    }

    /**
     * Opens one more connection, to ip, with a new session id.
     */
    public void createConnection(String ip) {
        try {
            // A fresh sid for each connection keeps ip@sid distinct when one server has several.
            String sid = String.valueOf(WCPSessionIDGenerator.getUniqueId());
            LinkedBlockingQueue<WCPPacket> connQueue = new LinkedBlockingQueue<WCPPacket>();
            WCPBIOClientConn conn = new WCPBIOClientConn(getPrd(), getApiName(), getPoolName(), ip, sid, this, dataQueue, connQueue, connections.size());
            // Entries are added only once the connection was built; a failure leaves none, only
            // the error stat.
            connQueues.put(ip + "@" + sid, connQueue);
            connections.put(ip + "@" + sid, conn);
        } catch (Exception ex) {
            WCPStats.addWCPErrorStats("CreateConnection-Failed", getApiName(), getPrd(), getPoolName(), ex.getMessage());
            LOGGER.log(Level.SEVERE, "[WCP] Cannot connect poolName=" + getPoolName() + " ip=" + ip, ex);
        }
    }

    private void closeConnections(String ip) {
        for (String key : new ArrayList<String>(connections.keySet())) {
            // Matching on ip + "@" keeps host1 from closing host12's connections.
            if (key.startsWith(ip + "@")) {
                // The connection leaves both maps before close, so no lookup finds it half closed.
                WCPBIOClientConn conn = connections.remove(key);
                connQueues.remove(key);
                try {
                    conn.close();
                    conn.interruptWriteThread();
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "[WCP] Cannot close poolName=" + getPoolName() + " ip=" + ip, ex);
                }
            }
        }
    }

    /**
     * The connection to ip with that sid, or any connection to ip when sid is null.
     */
    WCPBIOClientConn getConnection(String ip, String sid) {
        if (sid != null) {
            return connections.get(ip + "@" + sid);
        }
        // Iterates a copy, since other threads add and remove connections; the first match in
        // table order is returned.
        for (Map.Entry<String, WCPBIOClientConn> entry : new ArrayList<Map.Entry<String, WCPBIOClientConn>>(connections.entrySet())) {
            if (entry.getKey().startsWith(ip + "@")) {
                return entry.getValue();
            }
        }
        return null;
    }

    public void removeConnFromPool(String ip, String sid) {
        // Only forgets the connection and does not close it.
        connections.remove(ip + "@" + sid);
        connQueues.remove(ip + "@" + sid);
        LOGGER.info("[WCP][Connection removed] poolName=" + getPoolName() + " ip=" + ip + " sid=" + sid + " connections=" + connections.size());
    }

    /**
     * A seed whose connects are refused is not connected again while it stays in the seed list.
     */
    public void addConnRefusedIP(String ip) {
        synchronized (refusedIPs) {
            refusedIPs.add(ip);
        }
    }

    private boolean isRefused(String ip) {
        synchronized (refusedIPs) {
            return refusedIPs.contains(ip);
        }
    }

    /**
     * Queues a data or request packet for the pool's connections; while the queue is full (its
     * size, or maxDataPerConn per connection) it tries again maxDataAddRetryCount times.
     *
     * @return false if the pool has no connection
     * @throws Exception if the queue stayed full
     */
    public boolean sendPacket(WCPPacket packet) throws Exception {
        for (int attempt = 0; ; attempt++) {
            // Read on each attempt: connections added while waiting raise the cap, and losing them
            // all gives false rather than an exception.
            int connCount = connections.size();
            if (connCount == 0) {
                return false;
            }
            // The long product cannot overflow; with 100 per connection and 3 connections, up to
            // 300 packets fit, never more than the queue's capacity.
            if (dataQueue.size() < (long) maxDataPerConn * connCount && dataQueue.offer(packet)) {
                queuedCount.incrementAndGet();
                return true;
            }
            // With maxDataAddRetryCount 3 there are 4 attempts and 3 waits of 100 ms.
            if (attempt >= maxDataAddRetryCount) {
                throw new Exception("WCP queue full; poolName=" + getPoolName() + " queueSize=" + dataQueue.size() + " connections=" + connCount);
            }
            Thread.sleep(DATA_ADD_RETRY_WAIT);
        }
    }

    /**
     * Queues a packet for the connection to remoteIp alone.
     *
     * @return false if the pool has no connection to remoteIp
     */
    public boolean sendPacket(WCPPacket packet, String remoteIp) {
        // Skips the shared queue and its cap; any connection to remoteIp will do.
        WCPBIOClientConn conn = getConnection(remoteIp, null);
        if (conn == null) {
            return false;
        }
        conn.addCBResponsePacket(packet);
        conn.interruptWriteThread();
        return true;
    }

    /**
     * Sends a request: its future is kept under a new request key, which the packet carries as its
     * reqid header, and "poolName@reqKey@expiry" is tracked until the request is answered or
     * times out.
     */
    public WCPFuture sendRequest(WCPRequest req, WCPResponseCBListener listener) throws Exception {
        String reqKey = Long.toString(reqCounter.incrementAndGet());
        long expiry = req.getExpiryTime();
        // removeWCPFutureObj rebuilds this exact string from the request's expiry, so the expiry
        // must not change while the request is pending.
        String trackerId = getPoolName() + "@" + reqKey + "@" + expiry;
        req.setReqId(reqKey);
        Hashtable<String, String> header = new Hashtable<String, String>();
        header.put("reqid", reqKey);
        if (req.getRKey() != null) {
            header.put("rkey", req.getRKey());
        }
        WCPPacket packet = WCPPacketizer.getPacketFromData(-1L, 7, WCPConstants.WCP_FLAG_EMPTY, header, WCPConstants.WCP_DEFAULT_PAYLOAD_TYPE, req.getReqAsData().getBytes(StandardCharsets.UTF_8));
        WCPFuture future = new WCPFuture(req, null, listener, getPoolName());
        // The future and the tracker entry are in place before sending, so an early response or
        // timeout finds them.
        futures.put(reqKey, future);
        WCPReqTimeOutListener.TRACKER.touch(expiry, trackerId);
        boolean queued = false;
        try {
            queued = sendPacket(packet);
        } finally {
            // Covers both a false return and a thrown queue-full exception; the exception
            // propagates after the cleanup.
            if (!queued) {
                futures.remove(reqKey);
                WCPReqTimeOutListener.TRACKER.remove(expiry, trackerId);
            }
        }
        if (!queued) {
            throw new Exception("SendRequest failed due to empty seeds. poolName=" + getPoolName());
        }
        return future;
    }

    /**
     * Notes the server a request went to; reqId is "poolName@remoteIp@sid@reqKey".
     */
    public void setRemoteip(String reqId, String remoteIp) {
        // The text after the last '@' is the request key: "pool@host:port@77@42" gives "42". A
        // request already answered or timed out is ignored.
        WCPFuture future = futures.get(reqId.substring(reqId.lastIndexOf('@') + 1));
        if (future != null) {
            future.getRequest().setRemoteIp(remoteIp);
        }
    }

    public void receiveResponse(String reqId, WCPPacket packet) {
        String[] splt = reqId.split("@");
        // splt[1] is the remote address; a reqId with no '@' passes null.
        responseHandler.putData(getPoolName(), splt.length > 1 ? splt[1] : null, packet);
    }

    /**
     * Takes the future of a request that is answered, and stops tracking its timeout.
     */
    public WCPFuture removeWCPFutureObj(String reqKey) {
        // The remove is atomic, so a response and a timeout never both get one future; the later
        // of the two gets null.
        WCPFuture future = futures.remove(reqKey);
        if (future != null) {
            long expiry = future.getRequest().getExpiryTime();
            WCPReqTimeOutListener.TRACKER.remove(expiry, getPoolName() + "@" + reqKey + "@" + expiry);
        }
        return future;
    }

    /**
     * Answers a request that timed out with 408, if it is still pending.
     */
    public void invalidateWCPRequest(String reqKey) {
        // Uses the same single removal as removeWCPFutureObj, so a request already answered is
        // left alone.
        WCPFuture future = futures.remove(reqKey);
        if (future == null) {
            return;
        }
        WCPRequest req = future.getRequest();
        StatsDB.addData("wcp_req_timeout", getPoolName(), getPrd(), getApiName(), req.getRemoteIp(), req.getURI(), StatsConf.getServerIp(), 1);
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("code", WCPConstants.REQUEST_TIMEOUT_CODE);
        ht.put("data", WCPConstants.REQUEST_TIMEOUT_STRING);
        future.setResponse(new WCPResponse(ht));
    }

    public boolean isValidRequest(String reqKey) {
        return futures.containsKey(reqKey);
    }

    public void processWCPNotifyData(String remoteIp, WCPPacket packet) {
        notifyHandler.putData(getPoolName(), remoteIp, packet);
    }

    /**
     * Hands a meta packet to the meta listener of the pool's API, on the pool's meta thread.
     */
    public void processWCPMetaData(String remoteIp, WCPPacket packet) {
        // The payload is decoded on the caller's thread; when the meta queue is full, execute
        // throws RejectedExecutionException to the caller.
        String data = new String(packet.getPayLoadData(), StandardCharsets.UTF_8);
        metaHandler.execute(() -> {
            try {
                WCPSessionManager.processMetaPacket(getApiName(), getPoolName(), remoteIp, packet.getPayLoadType(), data);
            } catch (Exception ex) {
                WCPStats.addWCPErrorStats("WCPMetaHandler-run", getApiName(), getPrd(), getPoolName(), ex.getMessage());
                LOGGER.log(Level.WARNING, "[WCP] Meta listener failed poolName=" + getPoolName(), ex);
            }
        });
    }

    /**
     * Records wcp_clientlivestats for each server the pool is connected to: its connections, and
     * the pool's optimal connection count for the queued data, packets queued per second over the
     * elapsed time, queue size and handler queue sizes.
     */
    void addLiveStats(long elapsedMillis) {
        // getAndSet(0) reports each queued packet only once.
        long queued = queuedCount.getAndSet(0);
        long bqSize = dataQueue.size();
        // Math.max guards a threshold of 0; for example, 250 queued with threshold 100 gives 1 + 2
        // = 3.
        long optimalConn = 1 + bqSize / Math.max(1, config.getNewConnThreshold());
        // For example, 600 packets over 30000 ms is 20 per second; no elapsed time gives 0.
        double bqRate = elapsedMillis > 0 ? queued * 1000.0 / elapsedMillis : 0;
        Hashtable<String, Integer> perIp = new Hashtable<String, Integer>();
        for (String key : new ArrayList<String>(connections.keySet())) {
            String ip = ipOf(key);
            // Several sids to one server count together; with no connections, nothing is recorded.
            perIp.put(ip, perIp.containsKey(ip) ? perIp.get(ip) + 1 : 1);
        }
        for (Map.Entry<String, Integer> entry : perIp.entrySet()) {
            // The pool-wide values repeat in each server's record.
            StatsDB.addData("wcp_clientlivestats", getPrd(), getApiName(), getPoolName(), entry.getKey(), StatsConf.getServerIp(),
                    entry.getValue(), optimalConn, bqRate, bqSize, responseHandler.getQueueSize(), metaHandler.getQueue().size());
        }
    }

    /**
     * Packets waiting in each server's connection queues (cb-responses).
     */
    public Hashtable<String, Integer> getResponseQueueSize() {
        Hashtable<String, Integer> sizes = new Hashtable<String, Integer>();
        for (Map.Entry<String, LinkedBlockingQueue<WCPPacket>> entry : new ArrayList<Map.Entry<String, LinkedBlockingQueue<WCPPacket>>>(connQueues.entrySet())) {
            String ip = ipOf(entry.getKey());
            sizes.put(ip, (sizes.containsKey(ip) ? sizes.get(ip) : 0) + entry.getValue().size());
        }
        return sizes;
    }

    /**
     * The server address of a connection key remoteIp@sid.
     */
    private static String ipOf(String connKey) {
        // Splits at the last '@', since the sid is digits only: "host:port@123" gives "host:port".
        return connKey.substring(0, connKey.lastIndexOf('@'));
    }

    public long getLiveBQSize() {
        return dataQueue.size();
    }

    public int getConnectionCount() {
        return connections.size();
    }

    public boolean isLastConnection() {
        // Also true when there is no connection.
        return connections.size() <= 1;
    }

    public synchronized List<String> getSeedList() {
        // Returns a copy, so callers can't change the pool's list.
        return new ArrayList<String>(seedList);
    }

    public void setMaxDataPerConn(int maxDataPerConn) {
        this.maxDataPerConn = maxDataPerConn;
    }

    public void setMaxDataAddRetryCount(int maxDataAddRetryCount) {
        this.maxDataAddRetryCount = maxDataAddRetryCount;
    }

    public void setNotifyHandlerPoolSize(int corePoolSize, int maxPoolSize) {
        notifyHandler.setPoolSize(corePoolSize, maxPoolSize);
    }

    public void setResponseHandlerPoolSize(int corePoolSize, int maxPoolSize) {
        responseHandler.setPoolSize(corePoolSize, maxPoolSize);
    }

    public WCPClientConnPoolConfig getConnPoolConfig() {
        return config;
    }

    public String getPoolName() {
        return config.getPoolName();
    }

    public String getContext() {
        return config.getContext();
    }

    public String getPrd() {
        return config.getPrd();
    }

    public String getApiName() {
        return config.getApiName();
    }

    public String getURI() {
        return config.getURI();
    }

    public int getPort() {
        return config.getPort();
    }

    public boolean isDomainBased() {
        return config.isDomainBased();
    }

    public boolean isCustomAuth() {
        return config.isCustomAuth();
    }
}
