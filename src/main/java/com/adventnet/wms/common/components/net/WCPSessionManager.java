/*
 * Routes what the WMS servers push over a pool's connections to code that the caller supplies.
 * Listeners sit in two static tables, one keyed by context for notify packets and send errors, one
 * keyed by API name for meta packets. Each dispatch call looks up its listener, runs it on the
 * calling thread and records its time in StatsDB, or logs a warning when none is registered. A
 * cb-request is matched to its pool's connection on the calling thread and then served on a fixed
 * pool of servlet threads. initialize must create that pool before the first cb-request arrives.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.callback.WCPCBListener;
import com.adventnet.wms.common.components.net.callback.WCPMetaListener;
import com.adventnet.wms.common.components.net.connection.WCPBIOClientConn;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.servlet.WCPServlet;
import com.adventnet.wms.common.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.common.components.net.util.WCPConstants;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands what the WMS servers push to the caller: notify packets and send errors to the
 * WCPCBListener of the pool's context, meta packets to the WCPMetaListener of the pool's API, and
 * cb-requests to the WCPServlet loaded for their uri, on the session manager's servlet threads.
 */
public class WCPSessionManager {

    private static final Logger LOGGER = Logger.getLogger(WCPSessionManager.class.getName());
    /**
     * Ten threads serve cb-requests, and any more that come in at once wait in the executor's
     * queue.
     */
    private static final int SERVLET_THREADS = 10;
    private static final Hashtable<String, WCPCBListener> CB_LISTENERS = new Hashtable<String, WCPCBListener>();
    private static final Hashtable<String, WCPMetaListener> META_LISTENERS = new Hashtable<String, WCPMetaListener>();
    /**
     * Null until initialize creates it; handleWCPCBRequest hands its work to this executor.
     */
    private static ExecutorService servletExecutor = null;

    /**
     * Starts the servlet threads that serve cb-requests.
     */
    public static synchronized boolean initialize() {
        // The method is synchronized and the field is checked first, so repeated or concurrent
        // calls share one executor.
        if (servletExecutor == null) {
            servletExecutor = Executors.newFixedThreadPool(SERVLET_THREADS);
        }
        return true;
    }

    public static boolean registerCBListener(String context, WCPCBListener listener) {
        // Hashtable rejects null keys and values, so nulls are refused here; a second listener for
        // the same context replaces the first.
        if (context == null || listener == null) {
            return false;
        }
        CB_LISTENERS.put(context, listener);
        return true;
    }

    public static boolean registerMetaListener(String apiName, WCPMetaListener listener) {
        if (apiName == null || listener == null) {
            return false;
        }
        META_LISTENERS.put(apiName, listener);
        return true;
    }

    public static String getISCSign(String apiName) {
        return WCPConfManager.getISCSignature();
    }

    public static void processNotifyPackets(String context, String source, String ip, String data) {
        WCPCBListener listener = CB_LISTENERS.get(context);
        if (listener == null) {
            LOGGER.warning("[WCP] No CB listener for notify; context=" + context + " source=" + source + " ip=" + ip);
            return;
        }
        // The listener runs on the caller's thread; if it throws, no time is recorded and the
        // exception reaches the caller.
        long start = System.currentTimeMillis();
        listener.onNotify(source, ip, data);
        StatsDB.addData("wcp_listnr_time", WCPConstants.STATS_LISTENER_ONNOTIFY, source, System.currentTimeMillis() - start);
    }

    /**
     * packetType, data and errorMsg pass unchanged to onError, and the time is recorded under the
     * pool's name.
     */
    public static void returnErrorMsg(String apiName, String context, String poolName, int packetType, String data, String errorMsg) {
        WCPCBListener listener = CB_LISTENERS.get(context);
        if (listener == null) {
            LOGGER.warning("[WCP] No CB listener for error; apiName=" + apiName + " context=" + context + " poolName=" + poolName + " error=" + errorMsg);
            return;
        }
        long start = System.currentTimeMillis();
        listener.onError(poolName, packetType, data, errorMsg);
        StatsDB.addData("wcp_listnr_time", WCPConstants.STATS_LISTENER_ONERROR, poolName, System.currentTimeMillis() - start);
    }

    static void processMetaPacket(String apiName, String poolName, String ip, int metaType, String data) {
        WCPMetaListener listener = META_LISTENERS.get(apiName);
        if (listener == null) {
            LOGGER.warning("[WCP] No meta listener; apiName=" + apiName + " poolName=" + poolName + " ip=" + ip + " metaType=" + metaType);
            return;
        }
        long start = System.currentTimeMillis();
        listener.onMeta(poolName, ip, metaType, data);
        StatsDB.addData("wcp_listnr_time", WCPConstants.STATS_LISTENER_META, poolName, System.currentTimeMillis() - start);
    }

    /**
     * Serves a cb-request on a servlet thread: the servlet of its uri gets the request and a
     * response that goes back on the connection (remoteIp, sid) of the pool that brought it; with
     * no servlet for the uri the answer is 404, and 500 if the servlet fails.
     */
    public static void handleWCPCBRequest(String poolName, String prd, String remoteIp, Hashtable header, String sid, byte[] data) throws Exception {
        // The pool and connection are looked up before anything is queued, so a cb-request with no
        // matching pool or connection fails on the caller's thread instead of reaching a servlet.
        WCPClientConnPool pool = WCPAPIDispatcher.getConnPoolMap().get(poolName);
        WCPBIOClientConn conn = pool == null ? null : pool.getConnection(remoteIp, sid);
        if (conn == null) {
            throw new Exception("No connection for cb-request; poolName=" + poolName + " ip=" + remoteIp + " sid=" + sid);
        }
        String reqId = (String) header.get("reqid");
        // The payload is UTF-8 text that HttpDataWraper turns back into the request's key/value
        // table. The reqid header is copied so the response names the request it answers.
        WCPRequest req = new WCPRequest((Hashtable<String, String>) HttpDataWraper.getObject(new String(data, StandardCharsets.UTF_8)));
        req.setReqId(reqId);
        req.setRemoteIp(remoteIp);
        WCPResponse res = new WCPResponse(conn, reqId);
        // serve runs after this method returns, using the pool, request and response captured
        // here.
        servletExecutor.execute(() -> serve(pool, req, res));
    }

    private static void serve(WCPClientConnPool pool, WCPRequest req, WCPResponse res) {
        long start = System.currentTimeMillis();
        String uri = req.getURI();
        WCPServlet servlet = WCPServletMapper.getServlet(uri);
        // The status ends as success, notfound or failure, and the finally block records it
        // whatever happens.
        String status = "success";
        try {
            if (servlet == null) {
                LOGGER.warning("[WCP] No servlet for cb-request uri=" + uri + " poolName=" + pool.getPoolName() + " ip=" + req.getRemoteIp());
                StatsDB.addData("wcp_servlet_notfound", pool.getApiName(), pool.getPrd(), pool.getContext(), uri, req.getRemoteIp(), StatsConf.getServerIp(), 1);
                status = "notfound";
                res.setResponseCode("404");
                res.sendResponse();
                return;
            }
            // The inner catch answers a failing servlet with 500; the outer catch only logs, for
            // when sending the 404 or 500 answer itself throws.
            try {
                servlet.service(req, res);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "[WCP] Servlet failed uri=" + uri + " poolName=" + pool.getPoolName(), ex);
                status = "failure";
                res.setResponseCode("500");
                res.sendResponse();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[WCP] Cannot answer cb-request uri=" + uri + " poolName=" + pool.getPoolName(), ex);
        } finally {
            // Recorded once per cb-request. The time covers the lookup, the servlet and any error
            // answer, but not a sendResponse that the servlet makes later on another thread.
            StatsDB.addData("wcp_srv_hits", pool.getApiName(), pool.getPrd(), pool.getContext(), req.getRemoteIp(), uri, status, StatsConf.getServerIp(), 1, System.currentTimeMillis() - start);
        }
    }
}
