/*
 * Acts as the static entry point to the WCP communication layer, and initialize() must run first:
 * it sets up the UID generator, the Influx stats definitions, the session manager and a session
 * monitor, and creates the shared maps. Callers then create named connection pools and give each
 * one its seed servers. Pools are kept in connPoolMap, added under connPoolLock and registered
 * with WCPAdminUtil. Data sends and requests check the initialized flag and their input, look up
 * the pool by name and hand the work to it, recording failures through WCPStats before rethrowing.
 * Request ids shaped as pool@id@expiryMillis are parsed here to test expiry and to invalidate or
 * validate requests on their pool.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsUIDGenerator;
import com.adventnet.wms.common.components.net.callback.WCPCBListener;
import com.adventnet.wms.common.components.net.callback.WCPMetaListener;
import com.adventnet.wms.common.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.adventnet.wms.common.components.net.util.WCPConstants;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPPacketizer;
import com.adventnet.wms.common.components.net.util.WCPUtil;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/*This is a Static Class, WCPAPIDispatcher is the entry point of the WMS communication layer; it initialises the session manager, stats and connection pools.
Layer above us calls the methods mentioned in this class to interact with WMS communication layer.*/

public class WCPAPIDispatcher {

    private static final Logger LOGGER = Logger.getLogger(WCPAPIDispatcher.class.getName());
    /**
     * Set only at the end of a successful initialize(). Pool creation and the send paths refuse to
     * work while it is false.
     */
    private static boolean initialized = false; // State of WMS communication layer
    /**
     * Maps pool name to pool. The map is created in initialize(), so every lookup here assumes
     * initialize() has already run. Pool creation adds entries under connPoolLock.
     */
    private static Hashtable<String, WCPClientConnPool> connPoolMap; //ConnectionPool mapping

    /**
     * Maps apiName to a serving mode string. getServingMode falls back to "rw" for names that have
     * no entry.
     */
    private static Hashtable<String, String> servingModeMap;

    /**
     * Makes the existence check and the put in pool creation act as one step, so two threads
     * creating the same pool name end up with a single pool.
     */
    private static ReentrantLock connPoolLock = new ReentrantLock();


    /**
     * Initializes WMS communication layer
     */
    public static synchronized boolean initialize() {
        // Repeat calls log and report success without rebuilding the maps, which would otherwise
        // discard every pool already created.
        if (initialized) {
            LOGGER.warning("[WCP] WCPApiDispatcher already initialised prd");
            return true;
        }
        try{
            // Any exception from the UID generator is swallowed, so initialization continues
            // without it.
            WmsUIDGenerator.initialize(100L, 2L);
        }
        catch (Exception e){
        }

        initInfluxStatsConf();

        // On failure initialized stays false, so a later call runs the whole sequence again,
        // including the UID and stats setup above.
        if (!WCPSessionManager.initialize()) {
            return false;
        }

        new SessionMonitor().start();
        connPoolMap = new Hashtable<String, WCPClientConnPool>();
        servingModeMap = new Hashtable<String, String>();
        // Set last, after both maps exist, so code that checks the flag finds the maps in place.
        initialized = true;
        LOGGER.info("[WCPAPIDispatcher - Initialized!!]");
        return initialized;
    }

    /**
     * Returns false and logs when WCPUtil rejects the mode or apiName is null. A valid call
     * overwrites any earlier mode stored for the same apiName.
     */
    public static boolean setServingMode(String apiName, String servingMode) {
        if (WCPUtil.isValidServingMode(servingMode) && apiName != null) {
            servingModeMap.put(apiName, servingMode);
            return true;
        }
        LOGGER.severe("Invalid apiName or servingMode. apiName=" + apiName + " servingMode=" + servingMode);
        return false;

    }

    /**
     * Loads the custom handler
     *
     * @param servletProps
     * @return boolean
     */
    public static boolean loadServlets(Properties servletProps) {
        return WCPServletMapper.loadServlets(servletProps);
    }

    /**
     * Each entry pairs a measurement name with a definition string that is passed unchanged to
     * StatsConf. StatsDB starts only if StatsConf accepts the set; otherwise stats stay off and
     * initialize() still carries on.
     */
    private static void initInfluxStatsConf() {

        Hashtable<String, String> statsDefs = new Hashtable<>();

        statsDefs.put("wcp_clientconn", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientconn\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\",\"connstatus\",\"reason\"],[\"ip\"],[\"connecttime\",\"onconnect\",\"onclose\",\"connlife\"]]");

        statsDefs.put("wcp_clientlivestats", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientlivestats\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\"],[\"ip\"],[\"connections\",\"optimalconn\",\"bqrate\",\"bqsize\",\"response_handler_qsize\",\"meta_queue_size\"]]");

        statsDefs.put("wcp_clientdata", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientdata\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\",\"packet_type\",\"communication\"],[\"ip\"],[\"count\"]]");

        statsDefs.put("wcp_listnr_time", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_listnr_time\",false,true,,,,true],[\"listener_action\",\"source\"],[],[\"time\"]]");

        statsDefs.put("wcp_reconnect", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_reconnect\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\"],[\"sid\",\"ip\"],[\"reconnect_count\"]]");

        statsDefs.put("wcp_clientdatasize", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientdatasize\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\",\"status\"],[\"ip\"],[\"data_size\",\"count\"]]");

        statsDefs.put("wcp_srv_hits", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_srv_hits\",false],[\"apiname\",\"prd\",\"remote_servertype\",\"remoteip\",\"servlet\",\"status\"],[\"ip\"],[\"count\",\"processtime\"]]");

        statsDefs.put("wcp_servlet_notfound", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_servlet_notfound\",false],[\"apiname\",\"prd\",\"remote_servertype\",\"servlet\",\"remoteip\"],[\"ip\"],[\"count\"]]");

        statsDefs.put("wcp_thread_close", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_thread_close\",false],[\"thread_name\",\"apiname\",\"prd\",\"poolname\",\"remoteip\",\"err_msg\"],[\"ip\",\"thread_info\"],[\"thread_life\",\"count\"]]");

        statsDefs.put("wcp_error", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_error\",false],[\"error_type\",\"apiname\",\"prd\",\"poolname\",\"reason\"],[\"ip\"],[\"count\"]]");

        statsDefs.put("wcp_req_timeout", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_req_timeout\",false],[\"poolname\",\"prd\",\"apiname\",\"remoteip\",\"servlet\"],[\"ip\"],[\"count\"]]");

        statsDefs.put("wcp_request_time", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_request_time\",false],[\"apiname\",\"prd\",\"poolname\",\"servlet\",\"response_code\"],[\"ip\"],[\"totaltime\",\"count\"]]");

        statsDefs.put("wcp_clientrtt", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientrtt\",false],[\"apiname\",\"prd\",\"poolname\",\"remoteip\",\"packet_type\"],[\"ip\"],[\"rtt\",\"count\"]]");

        statsDefs.put("wcp_execution_time", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_execution_time\",false],[\"handler\",\"apiname\",\"prd\",\"poolname\"],[\"ip\"],[\"execution_time\",\"count\"]]");

        if(StatsConf.loadStatsKeyDef(statsDefs)) {
            StatsDB.initialize();
            LOGGER.info("[WCPAPIDispatcher - Influx Stats Initialized!!]");
        }
    }

    /**
     * The result is whatever the session manager returns for registering this listener under the
     * context.
     */
    public static boolean registerCBListener(String context, WCPCBListener listnr) {
        return WCPSessionManager.registerCBListener(context, listnr);
    }

    public static boolean registerMetaListener(String apiName, WCPMetaListener listnr) {
        return WCPSessionManager.registerMetaListener(apiName, listnr);
    }


    /**
     * Each shorter overload fills in missing values and ends in the twelve-argument version.
     * adminURL becomes null and buildLog becomes "Unknown", while queue size, connection
     * threshold, URI, port and data limits come from WCPConfManager.
     */
    public static void createWCPConnPool(String poolName, String context, String prd, String apiName) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, null, "Unknown");
    }

    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, String adminURL, String buildLog) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, adminURL, buildLog, WCPConfManager.getWCPIPQueueSize(), WCPConfManager.getNewConnectionThreshold());
    }

    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, int queueSize, int newConnThreshold) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, null, "Unknown", queueSize, newConnThreshold);
    }

    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, String adminURL, String buildLog, int queueSize, int newConnThreshold) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, adminURL, buildLog, queueSize, newConnThreshold, WCPConfManager.getWCPURI(), WCPConfManager.getWCPPort(), WCPConfManager.getWCPMaxDataPerConn(), WCPConfManager.getWCPMaxDataAddRetryCount());
    }

    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, int queueSize, int newConnThreshold, String uri, int port, int maxDataPerConn, int maxDataAddRetryCount) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, null, "Unknown", queueSize, newConnThreshold, uri, port, maxDataPerConn, maxDataAddRetryCount);
    }

    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, String adminURL, String buildLog, int ipQueueSize, int newConnThreshold, String uri, int port, int maxDataPerConn, int maxDataAddRetryCount) throws Exception {
        // Fails before taking the lock, and records an error stat so the failure is counted even
        // if the caller ignores the exception.
        if (!initialized) {
            WCPStats.addWCPErrorStats("CreateWCPConnPool Failed", apiName, prd, poolName, "WCP not initialized");
            throw new Exception("WCP not initialized.");
        }
        connPoolLock.lock();
        try {
            // An existing pool name is left untouched and raises no error: the old pool keeps its
            // settings and the admin steps below are skipped. A new pool starts with an empty seed
            // list until setSeedList supplies servers.
            if (connPoolMap.get(poolName) == null) {
                WCPClientConnPool connPool = new WCPClientConnPool(poolName, new ArrayList<String>(), context, prd, apiName, ipQueueSize, newConnThreshold, uri, port, maxDataPerConn, maxDataAddRetryCount);
                connPoolMap.put(poolName, connPool);
                // The pool is already in the map at this point. If a later admin step throws, the
                // pool stays in the map while the exception is logged, counted and rethrown.
                WCPAdminUtil.setPrd(prd);
                WCPAdminUtil.registerSecurity(apiName, adminURL, buildLog);
                WCPAdminUtil.refreshWCPDispatcherSeedsList(poolName, apiName, context);
                LOGGER.info("[WCP][New ConnectionPool Created] poolName=" + poolName + " context=" + context + " prd=" + prd + " apiName=" + apiName + " queueSize=" + ipQueueSize);
            }
        } catch (Exception e) {
            WCPStats.addWCPErrorStats("Excepton in CrreateConnPool", apiName, prd, poolName, e.getMessage());
            LOGGER.log(Level.SEVERE, "Error while creating connection poolName=" + poolName + "context=" + context + " prd=" + prd + " apiName=" + apiName + " queueSize=" + ipQueueSize, e);
            throw e;
        } finally {
            // Releasing the lock in finally means a failing constructor or admin call never leaves
            // pool creation blocked.
            connPoolLock.unlock();
        }
    }

    /**
     * Follows the same flow as the parameter version, but every value comes from the config
     * object.
     */
    protected static void createWCPConnPool(WCPClientConnPoolConfig conf) throws Exception {
        if (!initialized) {
            WCPStats.addWCPErrorStats("CreateWCPConnPool Failed", conf.getApiName(), conf.getPrd(), conf.getPoolName(), "WCP not Initialized");
            throw new Exception("WCP not initialized.");
        }
        connPoolLock.lock();
        try {
            if (connPoolMap.get(conf.getPoolName()) == null) {
                WCPClientConnPool connPool = new WCPClientConnPool(conf);
                connPoolMap.put(conf.getPoolName(), connPool);
                WCPAdminUtil.setPrd(conf.getPrd());

                // Domain-based pools skip security registration and the dispatcher seed refresh;
                // only setPrd runs for them.
                if (!conf.isDomainBased()) {
                    WCPAdminUtil.registerSecurity(conf.getApiName(), conf.getAdminURL(), conf.getBuildLog());
                    WCPAdminUtil.refreshWCPDispatcherSeedsList(conf.getPoolName(), conf.getApiName(), conf.getContext());
                }

                LOGGER.info("[WCP][New ConnectionPool Created] poolName=" + conf.getPoolName() + " context=" + conf.getContext() + " prd=" + conf.getPrd() + " apiName=" + conf.getApiName() + " queueSize=" + conf.getIpQueueSize());
            }
        } catch (Exception e) {
            WCPStats.addWCPErrorStats("Excepton in CrreateConnPool-config", conf.getApiName(), conf.getPrd(), conf.getPoolName(), e.getMessage());
            LOGGER.log(Level.SEVERE, "Error while creating connection poolName=" + conf.getPoolName() + "context=" + conf.getContext() + " prd=" + conf.getPrd() + " apiName=" + conf.getApiName() + " queueSize=" + conf.getIpQueueSize(), e);
            throw e;
        } finally {
            connPoolLock.unlock();
        }
    }

    /**
     * Throws for an unknown pool, or when CommonUtil.isEmpty treats the seed list as empty.
     * Otherwise the pool reconciles its connections against the given seeds. Unlike the send
     * paths, these failures are not recorded in WCPStats.
     */
    public static void setSeedList(String poolName, List<String> seeds) throws Exception {
        if (!initialized || connPoolMap.get(poolName) == null) {
            throw new Exception("WCPConnPool Not Initialized!! poolname=" + poolName + " seeds=" + seeds);
        }
        if (CommonUtil.isEmpty(seeds)) {
            throw new Exception("empty seeds" + poolName + " seeds=" + seeds);
        }
        connPoolMap.get(poolName).manageConnections(seeds);
    }

    @Deprecated
    public static void setNotifyHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize) {
        connPoolMap.get(poolName).setNotifyHandlerPoolSize(corePoolSize, maximumPoolSize);
    }

    @Deprecated
    public static void setResponseHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize) {
        connPoolMap.get(poolName).setResponseHandlerPoolSize(corePoolSize, maximumPoolSize);
    }

    /**
     * Sends data to the pool with the default data type.
     *
     * @param poolName
     * @param data
     * @throws Exception if the data cannot be sent
     */
    public static void sendData(String poolName, String data) throws Exception {
        // Sends with WCPConstants' default payload type and no header or routing keys.
        sendData(poolName, WCPConstants.WCP_DEFAULT_PAYLOAD_TYPE, data);
    }

    public static void sendData(String poolName, int dataType, String data) throws Exception {
        // Strings are encoded as UTF-8 before the size check, so the limit counts bytes, not
        // characters. For example, "héé" has 3 characters but is 5 bytes.
        sendData(poolName, dataType, data.getBytes("UTF-8"), null, null, null);
    }

    public static void sendData(String poolName, int dataType, String data, String rkey) throws Exception {
        sendData(poolName, dataType, data.getBytes("UTF-8"), null, rkey, null);
    }

    public static void sendData(String poolName, int dataType, String data, ArrayList<String> rkeys) throws Exception {
        sendData(poolName, dataType, data.getBytes("UTF-8"), null, null, rkeys);
    }

    public static void sendData(String poolName, int dataType, String data, Hashtable<String, String> header) throws Exception {
        sendData(poolName, dataType, data.getBytes("UTF-8"), header, null, null);
    }

    /**
     * Checks run in this order: initialization, null data, then byte length against
     * WCPConfManager's maximum. Each failure records an error stat whose apiName and prd are null
     * when the pool is unknown, then throws.
     */
    private static void sendData(String poolName, int dataType, byte[] data, Hashtable<String, String> header, String rkey, ArrayList<String> rkeys) throws Exception {
        if (!initialized) {
            WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "WCP not initialized");
            throw new Exception("WCP not Initialized");
        }
        if (data == null) {
            WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "Data is null");
            throw new Exception("Data is null");
        }
        if (data.length > WCPConfManager.getWcpMaxAcceptableDataSize()) {
            WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "Data Size Exceeds");
            throw new Exception("Data Size Exceeds");
        }
        boolean sendPacketStatus = false;
        if(header == null){
            header = new Hashtable<>();
        }
        // rkeys take precedence over rkey, so if both are set only "rkeys" is written. For
        // example, ["a","b"] is stored as the one string HttpDataWraper makes of the list. A
        // caller-supplied header already holding either key has that key overwritten.
        if(!CommonUtil.isEmpty(rkeys)){
            header.put("rkeys",HttpDataWraper.getString(rkeys));
        }else if(!CommonUtil.isEmpty(rkey)) {
            header.put("rkey",rkey);
        }

        WCPPacket packet = null;
        WCPClientConnPool connPool = connPoolMap.get(poolName);
        try {
            if (connPool == null) {
                throw new Exception("WCPConnPool Not Initialized");
            }
            // The fixed -1, 1 and empty-flag arguments are the same for every plain data send; only
            // the header, type and payload vary.
            packet = WCPPacketizer.getPacketFromData(-1L, 1, WCPConstants.WCP_FLAG_EMPTY, header, dataType, data);
            // A false result is not an exception here; it is handled after the try block.
            sendPacketStatus = connPool.sendPacket(packet);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "WCPERR--> poolName=" + poolName, ex);
            WCPStats.addWCPErrorStats("SendData-Failed", getApiName(poolName), getPrd(poolName), poolName, ex.getMessage());
            // The listener hears of a packet that could not be queued; a failed pool lookup or
            // packetizing leaves no packet to report.
            if (packet != null) {
                // The payload bytes are decoded back to a UTF-8 string so the session manager can
                // pass the undelivered data, with the exception message, to the pool's api and
                // context.
                WCPSessionManager.returnErrorMsg(connPool.getApiName(), connPool.getContext(), poolName, packet.getPacketType(), new String(packet.getPayLoadData(), "UTF-8"), ex.getMessage());
            }
            throw ex;
        }
        // This case sits outside the try block, so it is thrown without the severe log, the error
        // stat or the returnErrorMsg callback that other send failures get.
        if (!sendPacketStatus) {
            throw new Exception("SendData failed due to empty seeds. poolName=" + poolName);
        }
    }


    public static WCPFuture sendRequest(String poolName, WCPRequest req, WCPResponseCBListener listener) throws Exception {
        return sendRequest(poolName, null, req, listener);
    }

    /**
     * ip appears only in the log message; the public overload always passes null.
     */
    private static WCPFuture sendRequest(String poolName, String ip, WCPRequest req, WCPResponseCBListener listener) throws Exception {
        if (!initialized) {
            WCPStats.addWCPErrorStats("sendRequest Failed", getApiName(poolName), getPrd(poolName), poolName, "WCP not initialized");
            throw new Exception("WCP not Initialized");
        }
        if (req == null) {
            WCPStats.addWCPErrorStats("sendRequest Failed", getApiName(poolName), getPrd(poolName), poolName, "WCPRequest is null");
            throw new Exception("Invalid WCPRequest");
        }
        WCPFuture future = null;

        try {
            WCPClientConnPool connPool = connPoolMap.get(poolName);
            if (connPool == null) {
                throw new Exception("WCPConnPool Not Initialized");
            }
            // The future and its completion are managed by the pool. Any exception, including an
            // unknown pool, is logged with the request URI, counted and rethrown.
            future = connPool.sendRequest(req, listener);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "WCPERR--> poolname=" + poolName + " ip=" + ip + " reqUri=" + req.getURI(), ex);// No I18N
            WCPStats.addWCPErrorStats("SendRequest-Failed", getApiName(poolName), getPrd(poolName), poolName, ex.getMessage());
            throw ex;
        }
        return future;
    }

    /**
     *
     * @param poolName
     * @param packet  - WCPPacket Object
     * @param remoteIp - remote IP the packet is sent to
     * @return false if the pool doesn't exist
     * @throws Exception
     */
    public static boolean sendPacket(String poolName, String remoteIp, WCPPacket packet) throws Exception {
        // Checks only that the pool exists, not the initialized flag. An unknown pool gives false;
        // otherwise the result is the pool's own result for sending to remoteIp.
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).sendPacket(packet, remoteIp);
        }
        return false;
    }

    /**
     * Set the maximum data per connection
     *
     * @param poolName    Unique ID namespace for a set of servers
     * @param maxDataPerConn
     * @return boolean
     */
    @Deprecated
    public static boolean setMaxDataPerConn(String poolName, int maxDataPerConn) {
        // An unknown pool gives false; otherwise the new limit is applied to that pool only.
        if (connPoolMap.get(poolName) != null) {
            connPoolMap.get(poolName).setMaxDataPerConn(maxDataPerConn);
            return true;
        }
        return false;
    }

    /**
     * Set the maximum retry count for adding data
     *
     * @param poolName         Unique ID namespace for a set of servers
     * @param maxDataAddRetryCount
     * @return boolean
     */
    @Deprecated
    public static boolean setMaxDataAddRetryCount(String poolName, int maxDataAddRetryCount) {
        // An unknown pool gives false; otherwise the retry count is applied to that pool only.
        if (connPoolMap.get(poolName) != null) {
            connPoolMap.get(poolName).setMaxDataAddRetryCount(maxDataAddRetryCount);
            return true;
        }
        return false;
    }


    /**
     * Checks whether the expiry time in the request id has passed
     *
     * @param reqId - UniqueId of WCPRequest
     * @return true if expired or the id cannot be parsed
     */
    public static boolean isWCPReqExpired(String reqId){
        // The third "@"-separated part is the expiry in epoch milliseconds. For example,
        // "poolA@r7@5000" is expired once currentTimeMillis exceeds 5000; equal to 5000 still
        // counts as valid.
        try{
            String[] splt = reqId.split("@");
            long expTime = Long.parseLong(splt[2]);
            if(System.currentTimeMillis() > expTime){
                return true;
            }
            return false;
        } catch(Exception ex){
            // Ids with fewer than three parts or a non-numeric expiry land here and are treated as
            // expired.
            LOGGER.log(Level.WARNING, "[WCP] Error inside isWCPReqExpired reqid=" + reqId, ex);
        }
        return true;
    }

    /**
     * Invalidate the expired WCPRequests
     *
     * @param list - ArrayList of WCPRequest UniqueIds
     * @return always true
     */
    public static boolean invalidateWCPRequest(ArrayList<String> list) {
        // Only expired ids are acted on; unexpired ones are left for later calls. A malformed id
        // throws out of the loop, so ids after it in the list are skipped for this call, yet true
        // is still returned.
        try {
            Iterator<String> itr = list.iterator();
            while (itr.hasNext()) {
                String id = itr.next();
                String[] splt = id.split("@");
                long expTime = Long.parseLong(splt[2]);
                if(System.currentTimeMillis() > expTime) {
                    // If the pool still exists, the request is invalidated by the middle part of
                    // the id and its tracker entry is removed. If the pool is unknown, the entry
                    // is touched instead of removed, so it stays in TRACKER.
                    if (connPoolMap.get(splt[0]) != null) {
                        connPoolMap.get(splt[0]).invalidateWCPRequest(splt[1]);
                        WCPReqTimeOutListener.TRACKER.remove(expTime, id);
                    } else {
                        WCPReqTimeOutListener.TRACKER.touch(expTime, id);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "[WCP] Error while invalidating WCPRequest", ex);
        }
        return true;
    }

    public static boolean isValidRequest(String reqId) {
        try {
            String[] splt = reqId.split("@");  // No I18N
            long expTime = Long.parseLong(splt[2]);
            // Gives false for expired ids, unknown pools or malformed ids. Only otherwise does the
            // pool decide, using the middle part of the id.
            if(System.currentTimeMillis() > expTime || connPoolMap.get(splt[0]) == null) {
                return false;
            }
            return connPoolMap.get(splt[0]).isValidRequest(splt[1]);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "[WCP] Error inside isValidRequest reqId=" + reqId, ex);
        }
        return false;
    }

    /**
     * Returns seedList
     *
     * @param poolname - seedlist name
     * @return List<String> type List of seed addrs
     */
    public static List<String> getSeedsList(String poolname) {
        // Returns null for an unknown pool; otherwise returns the list the pool gives back.
        if (connPoolMap.containsKey(poolname)) {
            return connPoolMap.get(poolname).getSeedList();
        }
        return null;
    }

    /**
     * Callers get "rw" for any apiName that setServingMode has not stored.
     */
    public static String getServingMode(String apiName) {
        if (servingModeMap.containsKey(apiName)) {
            return servingModeMap.get(apiName);
        }
        return "rw";
    }

    /**
     * The null result for an unknown pool flows into the error stats recorded by the send paths.
     */
    public static String getApiName(String poolname) {
        if (connPoolMap.containsKey(poolname)) {
            return connPoolMap.get(poolname).getApiName();
        }
        return null;
    }

    /**
     * The null result for an unknown pool flows into the error stats recorded by the send paths.
     */
    public static String getPrd(String poolname){
        if(connPoolMap.containsKey(poolname)){
            return connPoolMap.get(poolname).getPrd();
        }
        return null;
    }

    /**
     * Returns back current WCPQueue live stats
     *
     * @param poolName - seedlist name
     * @return WCPQueue Stats from connectionPool objects
     */
    public static long getWCPQStats(String poolName) {
        // -1 marks an unknown pool, so it can be told apart from an empty queue, which gives 0.
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).getLiveBQSize();
        }
        return -1;
    }

    public static Hashtable<String, Integer> getWCPResponseQueueSize(String poolName) {
        // Returns null for an unknown pool; otherwise returns the pool's own map of response queue
        // sizes.
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).getResponseQueueSize();
        }
        return null;
    }

    protected static Hashtable<String, WCPClientConnPool> getConnPoolMap() {
        // Returns the live map itself, so changes made through it skip connPoolLock and affect
        // every lookup in this class.
        return connPoolMap;
    }

    public static WCPClientConnPoolConfig getConnPoolConfig(String poolName) {
        // Logs a warning and returns null for an unknown pool instead of throwing.
        if (!connPoolMap.containsKey(poolName)) {
            LOGGER.warning("WCPWARN--> Connection pool not created; PoolName=" + poolName);
            return null;
        }
        return connPoolMap.get(poolName).getConnPoolConfig();
    }

}
