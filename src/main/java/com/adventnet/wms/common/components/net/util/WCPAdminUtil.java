/*
 * Keeps static per-API admin settings and uses them to obtain access tokens and seed lists for WCP
 * connections. registerSecurity records an admin host and build log for an API name;
 * updateAccessToken and getSeedsList return false or null for any API not registered this way, or
 * when prd is empty. When a WCPSecurityProvider has been registered, both ask it directly;
 * otherwise they POST to the API's admin host and read the reply. refreshWCPDispatcherSeedsList
 * fetches seeds for a pool and pushes them to WCPAPIDispatcher, attempting this at most once per
 * ten seconds per pool.
 */
package com.adventnet.wms.common.components.net.util;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.WCPConfManager;
import com.adventnet.wms.common.components.net.WCPSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPAdminUtil {

    private static final Logger LOGGER = Logger.getLogger(WCPUtil.class.getName());
    /**
     * Stays "Unknown" until setPrd receives a non-empty value; it is sent as the prd parameter in
     * both admin calls and passed to the security provider.
     */
    private static String prd = "Unknown";
    private static Map<String, String> adminUrlMap = new HashMap();
    private static Map<String, String> apiBuildLogMap = new HashMap();
    private static HashMap<String,Long> refreshPoolNameMap = new HashMap<String,Long>();
    /**
     * Minimum gap in milliseconds between seed refreshes of the same pool.
     */
    private static final long WCP_SEEDS_REFRESH_INTERVAL = 10000;
    private static WCPSecurityProvider securityProvider = null;

    public WCPAdminUtil() {
    }

    public static void setPrd(String prdId) {
        if (CommonUtil.isEmpty(prdId)) {
            LOGGER.warning("Prd is empty or null. Hence we are skipping.");
            return;
        }
        prd = prdId;
        LOGGER.info("Changed prd in WCPAdminUtil prd=" + prdId);
    }

    public static void registerSecurity(String apiName, String adminURL, String buildLog) {
        try {
            if (CommonUtil.isEmpty(buildLog)) {
                // An empty build log is stored as "Unknown", the same value getSeedsList sends
                // when an API has no entry. A repeat call for the same API name replaces both
                // entries.
                buildLog = "Unknown";
            }
            apiBuildLogMap.put(apiName, buildLog);
            adminUrlMap.put(apiName, adminURL);
            LOGGER.info("Successfully registered adminurl and buildLog apiName=" + apiName + " adminURL=" + adminURL + " buildLog=" + buildLog);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error inside registerSecurity apiName=" + apiName + " adminURL=" + adminURL + " buildLog=" + buildLog, e);
        }
    }

    public static boolean updateAccessToken(String apiName) {
        if (!adminUrlMap.containsKey(apiName)) {
            LOGGER.warning("Admin URL is null or empty. apiName=" + apiName);
            return false;
        }
        if (CommonUtil.isEmpty(prd)) {
            LOGGER.warning("prd is null or empty. apiName=" + apiName);
            return false;
        }
        String accessToken = null;
       // A registered provider takes precedence: the admin host must still be in adminUrlMap, but
       // no HTTP request is made.
       if(securityProvider != null)  {
           accessToken = securityProvider.getAccessToken(apiName ,prd);
           if(CommonUtil.isEmpty(accessToken)) {
               LOGGER.warning("WMSAPIWARN--> Received accessToken empty or null from securityProvider. apiname=" + apiName + " prd=" + prd + " accessToken=" + accessToken);
               return false;
           }
           WCPConfManager.setAccessToken(apiName,accessToken );
           return true;
       } else {
            HttpConnection conn = null;
            try {
                Hashtable<String, String> headers = new Hashtable<String, String>();
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("prd", prd);
                // The API name is lowercased only in the request; the maps stay keyed by the name
                // as given.
                params.put("apiname", apiName.toLowerCase());
                params.put("iscsignature", WCPSessionManager.getISCSign(apiName));
                conn = new HttpConnection("http://" + adminUrlMap.get(apiName) + "/getapiaccesstoken.do", 5000, 5000);
                accessToken = (String) conn.doPost(params, headers);
                // A non-200 status returns false even when a body was read, so no token is stored.
                if (conn.getStatusCode() != 200) {
                    LOGGER.warning("WMSAPIWARN--> apiname=" + apiName + " prd=" + prd + " sttatus code=" + conn.getStatusCode());
                    return false;
                }
                if (CommonUtil.isEmpty(accessToken)) {
                    LOGGER.warning("WMSAPIWARN--> Received accessToken empty or null. apiname=" + apiName + " prd=" + prd + " sttatus code=" + conn.getStatusCode() + " accessToken=" + accessToken);
                    return false;
                }
                WCPConfManager.setAccessToken(apiName, accessToken);
                return true;
            } catch (Exception e) {
                // conn is still null if the failure came before or inside the HttpConnection
                // constructor, which picks the log message; every failure returns false.
                if (conn != null) {
                    LOGGER.log(Level.SEVERE, "NS--> Error while getting accessToken from admin. apiname=" + apiName + " prd=" + prd + " connection status code=" + conn.getStatusCode(), e);
                } else {
                    LOGGER.log(Level.SEVERE, "WMSAPI--> GetAccessToken connection is not established. apiname=" + apiName + " prd=" + prd, e);
                }
                return false;
            }
            
       }
    }

    private static List<String> getSeedsList(String apiName, String iscSignature) {
        if (!adminUrlMap.containsKey(apiName)) {
            LOGGER.warning("Admin URL is null or empty. apiName=" + apiName + " prd=" + prd + " adminUrl=" + adminUrlMap);
            return null;
        }
        if (CommonUtil.isEmpty(prd)) {
            LOGGER.warning("prd is null or empty. apiName=" + apiName + " prd=" + prd);
            return null;
        }
        if(securityProvider != null)
        {
            // With a provider, iscSignature is not checked and the provider's list is returned as
            // it is.
            return securityProvider.getSeedsList(apiName, prd);
        }
        else 
        { 
            if (CommonUtil.isEmpty(iscSignature)) {
                LOGGER.warning("iscSignature is null or empty. apiName=" + apiName + " prd=" + prd + " iscSignature=" + iscSignature);
                return null;
            }
            try {
                Hashtable<String, String> headers = new Hashtable<String, String>();
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("prd", prd);
                params.put("apiname", apiName.toLowerCase());
                params.put("blog", apiBuildLogMap.containsKey(apiName) ? apiBuildLogMap.get(apiName) : "Unknown");
                params.put("iscsignature", iscSignature);
                params.put("withport", Boolean.toString(false));
                HttpConnection conn = new HttpConnection("http://" + adminUrlMap.get(apiName) + "/getseedsforapi.do", 5000, 5000);
                Map<String, List<String>> seedsMap = (Map) conn.doPost(params, headers);
                // The reply is cast to a map and its "ips" entry returned; a reply without that
                // entry yields null.
                return seedsMap.get("ips");
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "NS--> Error while getting seeds from admin. apiName=" + apiName + " prd=" + prd + " adminUrl=" + adminUrlMap.get(apiName), e);
                return null;
            }
        }
    }

    public static void refreshWCPDispatcherSeedsList(String poolName,String apiName, String context){
        // Synchronizing on the shared map serializes all refreshes, including their network calls,
        // across every pool.
        synchronized (refreshPoolNameMap) {
            Long lastRefreshTime = refreshPoolNameMap.get(poolName);
            if(lastRefreshTime == null){
                // The first refresh of a pool records its time before fetching, so even if that
                // fetch throws, the next attempt waits out the interval. Example: first refresh at
                // 0 ms, a call at 4000 ms returns at once, one at 12000 ms fetches again.
                refreshPoolNameMap.put(poolName,System.currentTimeMillis());
            }else{
                if((System.currentTimeMillis() - lastRefreshTime ) < WCP_SEEDS_REFRESH_INTERVAL){
                    return;
                }
            } 
            try {
                List<String> seeds_list = (ArrayList<String>) WCPAdminUtil.getSeedsList(apiName, (WCPSessionManager.getISCSign(apiName)));
                WCPAPIDispatcher.setSeedList(poolName , seeds_list);
                // Recorded after a successful set, so the interval counts from the latest refresh;
                // a failure leaves the earlier time in place.
                refreshPoolNameMap.put(poolName,System.currentTimeMillis());
                LOGGER.info("WCP--> Seedlist set again " + seeds_list + " for poolname=" + poolName + " context="+ context);
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "WCPERR--> Exception while resetting seeds; poolname=" + poolName + " context=" + context, e);
            }
        }
    }  
   
 
    public static boolean registerInternalSeedsProvider(WCPSecurityProvider securityprovider){
       // Only the first provider is kept; later calls return false and leave it unchanged.
       if (securityProvider == null) {
           WCPAdminUtil.securityProvider = securityprovider; 
           LOGGER.log(Level.INFO, "HB--> InternalSeedsProvider Registered"); 
           return true;
       }
        return false;
    }
    

}
