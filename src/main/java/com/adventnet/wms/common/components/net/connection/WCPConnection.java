package com.adventnet.wms.common.components.net.connection;

import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A connection of a pool to one WMS server, known by the server's address and the session id
 * (sid) it opens with.
 */
public abstract class WCPConnection {

    protected String prd;
    protected String apiName;
    protected String remoteIp;
    protected String sid;
    protected WCPClientConnPool connPool;
    /** Time of the latest connect attempt. */
    protected long connectionTime;
    /** Id of the latest packet sent; the next one gets the next number. */
    protected AtomicLong packetId;
    /** Why the connection closes, for the close stats; null when not known. */
    protected String reason = null;

    /**
     * @param packetIdBase the packet id that the first packet sent follows
     */
    public WCPConnection(String prd, String apiName, String remoteIp, int packetIdBase, String sid, WCPClientConnPool connPool) {
        this.prd = prd;
        this.apiName = apiName;
        this.remoteIp = remoteIp;
        // With packetIdBase 100, the first packet sent gets id 101.
        this.packetId = new AtomicLong(packetIdBase);
        this.sid = sid;
        this.connPool = connPool;
    }

    /**
     * Records a connect ("conn_onconnect": time taken to connect) or a close ("conn_onclose":
     * life of the connection) under wcp_clientconn.
     */
    public void addConnStats(String connStatus, String reason) {
        // On connect this is the time taken to connect. On close it is the time since the latest
        // connect attempt.
        long sinceConnect = System.currentTimeMillis() - connectionTime;
        boolean onConnect = "conn_onconnect".equals(connStatus);
        // Connect: time taken, 1 connect, 0 closes, 0 life. Close: 0, 0, 1 close, and the life; an
        // attempt at 1000 closed at 61000 records 60000.
        StatsDB.addData("wcp_clientconn", prd, apiName, connPool.getPoolName(), remoteIp, connStatus, reason, StatsConf.getServerIp(),
                onConnect ? sinceConnect : 0L, onConnect ? 1 : 0, onConnect ? 0 : 1, onConnect ? 0L : sinceConnect);
    }

    public String getRemoteIP() {
        return remoteIp;
    }

    public abstract void onConnect();

    public abstract void onMessage(byte[] data);

    public abstract void onClose();

    public abstract void close() throws Exception;

    public abstract boolean isAlive();

    public abstract void interruptWriteThread();
}
