package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.components.net.util.WCPAdminUtil;

import java.util.Hashtable;

/**
 * Settings of the WCP layer, read from Java system properties each time they are asked for, and
 * the access tokens of the APIs.
 * <pre>
 * wms.wcp.port                  port of the WMS servers' WCP endpoint          80
 * wms.wcp.uri                   path of the WCP endpoint                      /wcp
 * wms.wcp.ssl                   true: connect with wss://                     false
 * wms.wcp.ipqueuesize           size of a pool's data queue                   10000
 * wms.wcp.newconnthreshold      queued packets that call for one more conn    1000
 * wms.wcp.maxdataperconn        queued packets allowed per connection         5000
 * wms.wcp.maxdataaddretrycount  retries to queue data on a full queue         3
 * wms.wcp.maxdatasize           largest data accepted by sendData, bytes      1048576
 * wms.wcp.maxconnidletime       idle time after which a conn closes, ms       300000
 * wms.wcp.maxretrytime          how long a closed conn keeps reconnecting, ms 120000
 * wms.wcp.requesttimeout        default request timeout, ms                   30000
 * wms.wcp.monitorinterval       SessionMonitor's interval, ms                 60000
 * wms.wcp.iscsign               ISC signature sent to the admin server        (empty)
 * </pre>
 */
public class WCPConfManager {

    /**
     * Hashtable takes no null key or value, so a null apiName or token given to setAccessToken
     * throws NullPointerException.
     */
    private static final Hashtable<String, String> ACCESS_TOKENS = new Hashtable<String, String>();

    /**
     * Each getter reads the property on every call, so a change at run time takes effect on the
     * next call. A value that does not parse as a number gives the default, as Integer.getInteger
     * and Long.getLong do.
     */
    public static int getWCPPort() {
        return Integer.getInteger("wms.wcp.port", 80);
    }

    public static String getWCPURI() {
        return System.getProperty("wms.wcp.uri", "/wcp");
    }

    public static boolean isSSLEnabled() {
        // Only "true", in any case, enables SSL; any other value means false.
        return Boolean.parseBoolean(System.getProperty("wms.wcp.ssl", "false"));
    }

    public static int getWCPIPQueueSize() {
        return Integer.getInteger("wms.wcp.ipqueuesize", 10000);
    }

    public static int getNewConnectionThreshold() {
        return Integer.getInteger("wms.wcp.newconnthreshold", 1000);
    }

    public static int getWCPMaxDataPerConn() {
        return Integer.getInteger("wms.wcp.maxdataperconn", 5000);
    }

    public static int getWCPMaxDataAddRetryCount() {
        return Integer.getInteger("wms.wcp.maxdataaddretrycount", 3);
    }

    public static long getWcpMaxAcceptableDataSize() {
        return Long.getLong("wms.wcp.maxdatasize", 1048576L);
    }

    public static long getWCPMaxConnIdelTime() {
        return Long.getLong("wms.wcp.maxconnidletime", 300000L);
    }

    public static long getWCPMaxRetryTime() {
        return Long.getLong("wms.wcp.maxretrytime", 120000L);
    }

    public static long getWCPRequestTimeOut() {
        return Long.getLong("wms.wcp.requesttimeout", 30000L);
    }

    static long getSessionMonitorInterval() {
        return Long.getLong("wms.wcp.monitorinterval", 60000L);
    }

    static String getISCSignature() {
        return System.getProperty("wms.wcp.iscsign", "");
    }

    /**
     * The access token of the API. A pool without custom auth fetches one through WCPAdminUtil
     * (admin server or registered WCPSecurityProvider) when none is held yet; a pool with custom
     * auth uses only the token its caller set through setAccessToken.
     */
    public static String getAccessToken(String apiName, boolean isCustomAuth) {
        // Checked first because a null key would throw in the Hashtable.
        if (apiName == null) {
            return null;
        }
        // A fetch runs only when no entry is held; once a token is stored it is returned with no
        // further fetch. If the fetch stores nothing, the result is null.
        if (!isCustomAuth && !ACCESS_TOKENS.containsKey(apiName)) {
            WCPAdminUtil.updateAccessToken(apiName);
        }
        return ACCESS_TOKENS.get(apiName);
    }

    public static void setAccessToken(String apiName, String accessToken) {
        ACCESS_TOKENS.put(apiName, accessToken);
    }
}
