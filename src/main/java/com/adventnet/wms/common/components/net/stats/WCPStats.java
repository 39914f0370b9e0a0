/*
 * Turns each kind of WCP event into one StatsDB call: every method passes the stat key, the
 * caller's values, this server's IP from StatsConf, and then a 1 as the last value. The methods
 * keep no state, so they may be called in any order and from any thread.
 */
package com.adventnet.wms.common.components.net.stats;

import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

/**
 * Records the wcp_* stats defined in WCPAPIDispatcher.initInfluxStatsConf through StatsDB: the
 * values go in the definition's order of tags, string fields ("ip": this server) and values.
 */
public class WCPStats {

    /**
     * The elapsed time goes in just ahead of the trailing 1, so each call records both a duration
     * and a single occurrence.
     */
    public static void addExecutionTime(String handler, String apiName, String prd, String poolName, long time) {
        StatsDB.addData("wcp_execution_time", handler, apiName, prd, poolName, StatsConf.getServerIp(), time, 1);
    }

    public static void addWCPClientData(String prd, String apiName, String poolName, String remoteIp, String packetType, String communication) {
        StatsDB.addData("wcp_clientdata", prd, apiName, poolName, remoteIp, packetType, communication, StatsConf.getServerIp(), 1);
    }

    public static void addWCPClientRTT(String prd, String apiName, String poolName, String remoteIp, String packetType, long rtt) {
        StatsDB.addData("wcp_clientrtt", apiName, prd, poolName, remoteIp, packetType, StatsConf.getServerIp(), rtt, 1);
    }

    public static void addWCPConnReconnect(String prd, String apiName, String poolName, String remoteIp, String sid) {
        StatsDB.addData("wcp_reconnect", prd, apiName, poolName, remoteIp, sid, StatsConf.getServerIp(), 1);
    }

    /**
     * The size is passed as a value before the 1, so one call records both the bytes and the
     * occurrence.
     */
    public static void addWCPDataSizeStats(String prd, String apiName, String poolName, String remoteIp, String status, long size) {
        StatsDB.addData("wcp_clientdatasize", prd, apiName, poolName, remoteIp, status, StatsConf.getServerIp(), size, 1);
    }

    public static void addWCPErrorStats(String errorType, String apiName, String prd, String poolName, String reason) {
        StatsDB.addData("wcp_error", errorType, apiName, prd, poolName, reason, StatsConf.getServerIp(), 1);
    }

    public static void addWCPRequestTakenTime(String poolName, String servlet, String responseCode, long time) {
        // The API name and product are looked up by pool name, so callers only pass the pool.
        StatsDB.addData("wcp_request_time", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, servlet, responseCode, StatsConf.getServerIp(), time, 1);
    }
}
