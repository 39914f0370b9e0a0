/*
 * A single shared timeout listener for requests whose read time has run out. Expiry is judged
 * against each request's read expire time, and the request decides which entries are no longer
 * valid. handleExpired then sends event -2 for each expired request that is still open and closes
 * it.
 */
package com.adventnet.wms.common.nio;

import com.adventnet.wms.common.VariableTimeOutListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class ReadTimeOutListener extends VariableTimeOutListener 
{
    private static final Logger logger = Logger.getLogger(ReadTimeOutListener.class.getName());
    private static final Logger mtlogger = Logger.getLogger("messagetracker");
    
    public static final ReadTimeOutListener TRACKER = new ReadTimeOutListener();
    
    private ReadTimeOutListener()
    {
        super("ReadTimeOutListener", 10 * 1000L);
    }
    
    @Override
    public boolean isExpired(Object obj)
    {
        // A request expires once the current time reaches its read expiry, so equal times count as
        // expired.
        return System.currentTimeMillis() >= ((HttpRequest) obj).getReadExpireTime();
    }
    
    @Override
    public boolean isInvalidEntry(Object obj, long time)
    {
        return ((HttpRequest) obj).isInvalidReadTimeoutEntry(time);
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
        
            // call close only if service has not already closed
            try {
                // Event -2 goes out only for a request that is still open. Exceptions from either
                // step are swallowed, so one failing request does not stop the rest of the list
                // from being closed.
                if(!client.isClosed()) {
                    EventDispatcher.process(client, -2);
                }
            }
            catch(Exception ex){}
            try{ client.close();}
            catch(Exception ex){}
        }
        if(readexpired > 0)
        {
            mtlogger.info("Incomplete Read count " + readexpired);
        }

    }
}
