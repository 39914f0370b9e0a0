package com.adventnet.wms.common.components.net.timeoutlistener;

import com.adventnet.wms.common.VariableTimeOutListener;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;

import java.util.ArrayList;

/**
 * Tracks pending requests by their ids "poolName@reqKey@expiryMillis", filed under their expiry
 * time; every second the expired ones go to WCPAPIDispatcher.invalidateWCPRequest, which answers
 * them with 408.
 */
public class WCPReqTimeOutListener extends VariableTimeOutListener {

    /**
     * The constructor is private, so this is the only tracker.
     */
    public static final WCPReqTimeOutListener TRACKER = new WCPReqTimeOutListener();

    private WCPReqTimeOutListener() {
        super("WCPReqTimeOutListener", 1000L);
    }

    @Override
    public boolean isExpired(Object entry) {
        return WCPAPIDispatcher.isWCPReqExpired((String) entry);
    }

    /**
     * An id whose expiry is not the time it is filed under, or cannot be read, does not belong
     * there.
     */
    @Override
    public boolean isInvalidEntry(Object entry, long time) {
        // For example, "p@k@5000" splits into three parts. A pool name or key that holds '@' gives
        // more parts, so it is invalid.
        String[] splt = ((String) entry).split("@");
        try {
            return splt.length != 3 || Long.parseLong(splt[2]) != time;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    @Override
    public void handleExpired(ArrayList list) {
        WCPAPIDispatcher.invalidateWCPRequest(list);
    }
}
