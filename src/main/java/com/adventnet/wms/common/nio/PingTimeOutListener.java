/*
 * A single shared timeout listener that pings requests. The superclass finds tracked requests
 * whose ping time has passed and skips entries the request marks invalid. It then passes the
 * expired ones to handleExpired, which calls doPing on each.
 */
package com.adventnet.wms.common.nio;

import com.adventnet.wms.common.VariableTimeOutListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class PingTimeOutListener extends VariableTimeOutListener 
{
    private static final Logger logger = Logger.getLogger(PingTimeOutListener.class.getName());
    private static final Logger mtlogger = Logger.getLogger("messagetracker");
    
    public static final PingTimeOutListener TRACKER = new PingTimeOutListener();
    
    private PingTimeOutListener()
    {
        super("PingTimeOutListener", 10 * 1000L);
    }
    
    @Override
    public boolean isExpired(Object obj)
    {
        // A request counts as expired once the current time reaches its ping expiry, so equal
        // times are expired.
        return System.currentTimeMillis() >= ((HttpRequest) obj).getPingExpireTime();
    }
    
    @Override
    public boolean isInvalidEntry(Object obj, long time)
    {
        return ((HttpRequest) obj).isInvalidPingTimeoutEntry(time);
    }
    
    @Override
    public void handleExpired(ArrayList list)
    {
        logger.info("Expired Request List "+list.size());
        long readexpired = 0;
        Iterator it = list.iterator();
        while(it.hasNext())
        {
            HttpRequest client = (HttpRequest) it.next();

            // The request is pinged but is not closed here.
            client.doPing();
        }
    }
}
