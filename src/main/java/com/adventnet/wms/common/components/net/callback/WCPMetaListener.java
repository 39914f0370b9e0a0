package com.adventnet.wms.common.components.net.callback;

/**
 * Gets the meta packets that the WMS servers send to the pools of an API, registered through
 * WCPAPIDispatcher.registerMetaListener(apiName, listener). The caller of the library supplies it.
 */
public interface WCPMetaListener {

    /**
     * @param metaType the packet's payload type (WCPConstants.META, e.g. 1 seed change)
     */
    void onMeta(String poolName, String ip, int metaType, String data);
}
