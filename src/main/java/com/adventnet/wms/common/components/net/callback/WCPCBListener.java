package com.adventnet.wms.common.components.net.callback;

/**
 * Gets what the WMS servers push to the pools of a context, registered through
 * WCPAPIDispatcher.registerCBListener(context, listener). The caller of the library supplies it.
 */
public interface WCPCBListener {

    /**
     * A notify packet's payload.
     *
     * @param source pool the notify came to
     * @param ip     server it came from
     */
    void onNotify(String source, String ip, String data);

    /**
     * Data of a pool that could not be sent.
     *
     * @param packetType type of the packet that failed (1 for data)
     */
    void onError(String poolName, int packetType, String data, String errorMsg);
}
