/*
 * Runs network events for requests on a pool that is created once. process makes the pool on first
 * use with two threads if initialize has not run, then queues a RequestNetworkEventProcessor. That
 * task handles code -5 by closing an open request and dispatching -5. It handles code 1 by writing
 * data and dispatching 2, or by closing the request and dispatching -3 if the write fails.
 */
package com.adventnet.wms.common.nio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkEventProcessor 
{
	private static LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private static ThreadPoolExecutor executor;
	private static boolean initialized = false;

	public static synchronized void initialize(int threadcount)
	{
	    if(initialized) {
	        return;
	    }
	    
	    // Core and maximum are both threadcount, so the pool stays at that size and extra tasks
	    // wait in the unbounded queue.
	    executor = new ThreadPoolExecutor(threadcount, threadcount, 100L, TimeUnit.MILLISECONDS, queue);
        
	    initialized = true;
	}    
	
	public static void process(HttpRequest request,int eventcode)
	{
	    if(!initialized) {
	        initialize(2);
	    }
	    executor.execute(new RequestNetworkEventProcessor(request,eventcode));
	}
	static class RequestNetworkEventProcessor implements Runnable
	{
		private HttpRequest request;
		private int eventcode;
		
		public RequestNetworkEventProcessor(HttpRequest request,int eventcode)
		{
			this.request = request;
			this.eventcode = eventcode;
		}
		
		public void run ()
		{
			try
			{
				// Event codes other than -5 and 1 match no case, so the task does nothing.
				switch(eventcode)
				{
    				case -5:
    					
    					// call close only if service has not already closed
    					if(!request.isClosed()) {
    						try{ request.close(); }
    						catch(Exception ex){}
    						EventDispatcher.process(request, -5);
    					}
    	
    					break;
    					
    				case 1:
    					try
    					{
    						request.writeData();
    						// Event 2 is dispatched only after writeData returns without throwing.
    						EventDispatcher.process(request, 2);
    					}
    					catch(Exception ex)
    					{
    						ex.printStackTrace();
    						
    						// call close only if service has not already closed
    						if(!request.isClosed()) {
    							try{ request.close(); }
    							catch(Exception e){}
    							EventDispatcher.process(request, -3);
    						}
    					}
    					break;
    			} 
			}
			catch (Exception ex) {
				// Exceptions are printed here rather than thrown out of run.
				ex.printStackTrace();	
			}
		}
	}
}
