package com.adventnet.wms.common.components.net.servlet;

/**
 * Serves the cb-requests that the WMS servers send to one uri, loaded by name through
 * WCPAPIDispatcher.loadServlets. The caller of the library supplies it; it needs a public no-arg
 * constructor.
 */
public interface WCPServlet {

    /**
     * Serves one cb-request. The servlet answers by calling res.sendResponse(), on this thread or
     * later on another; if it throws, the request is answered with 500.
     */
    void service(WCPRequest req, WCPResponse res) throws Exception;
}
