package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;

/**
 * Gets the answer of a request sent through WCPAPIDispatcher.sendRequest. The caller of the
 * library supplies it.
 */
public interface WCPResponseCBListener {

    /**
     * The request was answered with 200.
     */
    void onResponse(WCPRequest req, WCPResponse res);

    /**
     * The request was answered with another code, or timed out (408).
     */
    void onError(WCPRequest req, WCPResponse res);
}
