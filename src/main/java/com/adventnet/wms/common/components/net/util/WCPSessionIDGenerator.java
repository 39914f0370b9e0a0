/*
 * Produces unique ids from WmsUIDGenerator with bits 62 and 60 always set.
 */
package com.adventnet.wms.common.components.net.util;

import com.adventnet.wms.common.WmsUIDGenerator;
import com.adventnet.wms.common.exception.WMSException;

public class WCPSessionIDGenerator  extends WmsUIDGenerator{
    
    /**
     * 2^62 plus 2^60; the OR keeps every other bit of the base id.
     */
    private static long mask=(long)Math.pow(2,62) + (long)Math.pow(2,60);
    
    public static Long getUniqueId() throws WMSException
    {
        
        return WmsUIDGenerator.getUniqueId()|mask;
        
    }
}
