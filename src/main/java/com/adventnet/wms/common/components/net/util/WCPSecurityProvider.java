package com.adventnet.wms.common.components.net.util;

import java.util.List;

/**
 * Gives the seeds and access token of an API in place of the admin server, once registered
 * through WCPAdminUtil.registerInternalSeedsProvider. The caller of the library supplies it.
 */
public interface WCPSecurityProvider {

    /**
     * The access token that the WMS servers accept for the API, or null if there is none.
     */
    String getAccessToken(String apiName, String prd);

    /**
     * The addresses of the WMS servers that serve the API. WCPAdminUtil casts the list to
     * ArrayList.
     */
    List<String> getSeedsList(String apiName, String prd);
}
