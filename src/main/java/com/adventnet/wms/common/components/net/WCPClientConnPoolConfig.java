package com.adventnet.wms.common.components.net;

/**
 * The settings of one connection pool, for WCPAPIDispatcher.createWCPConnPool(WCPClientConnPoolConfig).
 */
public class WCPClientConnPoolConfig {

    /**
     * Every field is final and set only by the constructor, so a built config never changes.
     */
    private final String poolName;
    private final String context;
    private final String prd;
    private final String apiName;
    private final String adminURL;
    private final String buildLog;
    private final int ipQueueSize;
    /**
     * Compared with the pool's queued packets to decide on one more connection; WCPConfManager
     * gives 1000 by default.
     */
    private final int newConnThreshold;
    private final String uri;
    private final int port;
    /**
     * Queued packets allowed per connection; 5000 by default, through WCPConfManager.
     */
    private final int maxDataPerConn;
    private final int maxDataAddRetryCount;
    private final boolean domainBased;
    private final boolean customAuth;

    /**
     * @param adminURL    host:port of the admin server that gives seeds and access tokens
     * @param ipQueueSize size of the pool's data queue and handler queues
     * @param domainBased the seeds are domain names set through setSeedList: no admin server, and
     *                    a refused connection keeps retrying
     * @param customAuth  the access token is only the one set through WCPConfManager.setAccessToken
     */
    public WCPClientConnPoolConfig(String poolName, String context, String prd, String apiName, String adminURL, String buildLog, int ipQueueSize, int newConnThreshold, String uri, int port, int maxDataPerConn, int maxDataAddRetryCount, boolean domainBased, boolean customAuth) {
        // No argument is checked: null names and zero or negative sizes are kept as given.
        this.poolName = poolName;
        this.context = context;
        this.prd = prd;
        this.apiName = apiName;
        this.adminURL = adminURL;
        this.buildLog = buildLog;
        this.ipQueueSize = ipQueueSize;
        this.newConnThreshold = newConnThreshold;
        this.uri = uri;
        this.port = port;
        this.maxDataPerConn = maxDataPerConn;
        this.maxDataAddRetryCount = maxDataAddRetryCount;
        this.domainBased = domainBased;
        this.customAuth = customAuth;
    }

    public String getPoolName() {
        return poolName;
    }

    public String getContext() {
        return context;
    }

    public String getPrd() {
        return prd;
    }

    public String getApiName() {
        return apiName;
    }

    public String getAdminURL() {
        return adminURL;
    }

    public String getBuildLog() {
        return buildLog;
    }

    public int getIpQueueSize() {
        return ipQueueSize;
    }

    public int getNewConnThreshold() {
        return newConnThreshold;
    }

    /**
     * Returns the uri field; the getter spells URI in capitals.
     */
    public String getURI() {
        return uri;
    }

    public int getPort() {
        return port;
    }

    public int getMaxDataPerConn() {
        return maxDataPerConn;
    }

    public int getMaxDataAddRetryCount() {
        return maxDataAddRetryCount;
    }

    public boolean isDomainBased() {
        return domainBased;
    }

    public boolean isCustomAuth() {
        return customAuth;
    }
}
