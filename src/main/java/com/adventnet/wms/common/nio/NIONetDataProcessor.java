package com.adventnet.wms.common.nio;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * <pre>
 * Net Processor which internally works with a thread pool
 * 
 * NIONetDataProcessor.process(SelectionKey, int) should be used to delegate the data processing to this Class
 * </pre>
 *
 */
public class NIONetDataProcessor 
{

    private static Logger logger = Logger.getLogger(NIONetDataProcessor.class.getName());
    
    private static LinkedBlockingQueue queue = new LinkedBlockingQueue();
    private static ThreadPoolExecutor executor = null;
    
    private static LinkedBlockingQueue highpriorityqueue = new LinkedBlockingQueue();
    private static ThreadPoolExecutor highpriorityexecutor = null;
    
    private static boolean initialized = false;
    
    
    /**
     * Initialize NetDataProcessor class with given no of threads
     *
     */
    public static void initialize(int threadCount, int maxThreadCount)
    {   
        // Passing -1 for the high priority counts means no high priority pool is created, so a
        // high priority request reaching process() would hit a null executor.
        initialize(threadCount, maxThreadCount, -1, -1);
    }
    
    /**
     * Initialize NetDataProcessor class with given no of threads
     * @param highprioritythreadcount core thread count of the high priority pool, -1 to not create it
     *
     */
    public static void initialize(int threadCount, int maxThreadCount, int highprioritythreadcount,int maxhighprioritythreadcount)
    {
        // Only the first call takes effect; later calls with other thread counts are ignored.
        // There is no lock, so two threads calling this at once could both build executors.
        if(!initialized)
        {        
            // The queue is unbounded, so the pool never grows past the core threadCount and
            // maxThreadCount has no practical effect.
            executor = new ThreadPoolExecutor(threadCount, maxThreadCount, 100L, TimeUnit.MILLISECONDS, queue);
            if(highprioritythreadcount != -1) {
            		highpriorityexecutor = new ThreadPoolExecutor(highprioritythreadcount, maxhighprioritythreadcount, 100L, TimeUnit.MILLISECONDS, highpriorityqueue);
            }
            initialized = true;
        }
    }
    
    /**
     * Method invoked to process the data 
     * @param key SelectionKey which contains request related data
     * @param readyops ready ops of the key on which data processing should be carried out
     */
    
    public static void process(SelectionKey key, int readyops)
    { 
    	HttpRequest requestObj =  (HttpRequest) key.attachment();
		
		// A key without a request has nothing to process, so its channel is closed and the key
		// cancelled here, each step swallowing its own failure.
		if(requestObj == null) {
			try { key.channel().close(); } catch(Exception ex) {}
			try { key.cancel(); } catch(Exception ex) {}
			return;
		}
		
		// A dead key is still handed to a worker with readyops -1, so the worker reports the close
		// under the request lock instead of dropping it silently.
		if(!key.isValid() || !((SocketChannel) key.channel()).isOpen()) {
			key.cancel();
			readyops = -1;
		}
		
		if(requestObj.isHighPriority()) {
			highpriorityexecutor.execute(new Processor(key, readyops));
		}
		else {
			executor.execute(new Processor(key, readyops));
		}
		
    }

  
    /**
     * Runs one readiness event for one key. Work on a request is serialised on its lock object, so
     * pool threads never process the same request at once.
     */
    static class Processor implements Runnable 
    {
        private SelectionKey key = null; 
        private int readyops;
        
        public Processor(SelectionKey key,int readyops)
        {
            this.key = key;
            this.readyops = readyops;
        }
        
		public void run() 
		{   
			HttpRequest request = null; 
			try 
			{
				request = (HttpRequest)key.attachment();
				
				synchronized (request.getLockObject()) 
				{
					// -1 marks a key already found dead when it was queued; the key can also die
					// while the task waits in the queue, so validity is checked again under the
					// lock.
					if(readyops == -1 || !key.isValid() || !((SocketChannel)key.channel()).isOpen())
					{
						logger.warning("Key not valid for request "+request);
						NetworkEventProcessor.process(request, -5);
						return;
					}

					// Any other ready op, such as accept or connect alone, falls through without
					// work.
					if((readyops & SelectionKey.OP_READ)== SelectionKey.OP_READ || (readyops & SelectionKey.OP_WRITE)== SelectionKey.OP_WRITE)
					{
						if(request.isSSL())
	        			{
	        				// Until the handshake finishes, a read or write event only advances
	        				// the handshake; application data is read only after it is done.
	        				if(!request.isHSDone())
	        				{
	        					try{
	        						boolean status = request.doHandshake(key);
		        					if(status)
		        					{
		        						request.setHSDone();
		        						NetworkEventProcessor.process(request, 1);
		        					}
		        					else
		        						key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	        					}
	        					catch (IOException ioex) {
	        						// The handshake failure is reported here before rethrowing, and
	        						// the request closed, so that the IOException handler below does
	        						// not also send the generic -5 close event.
	        						EventDispatcher.process(request, -1);
	        						request.close();
	        						throw ioex;
	        					}
	        				}
	        				else
	        				{
	        					request.readData(key);
	        					key.interestOps(SelectionKey.OP_READ);
	        				}
	        			}
						else
						{
							request.readData(key);
							key.interestOps(SelectionKey.OP_READ);
						}
					}
				}
			}
			catch(CancelledKeyException cke)
			{
				// Run here, not queued: the close below would otherwise come first and the -5
				// event, finding the request closed, would never reach the listener.
				new NetworkEventProcessor.RequestNetworkEventProcessor(request, -5).run();
				try{request.close();}
			    catch(Exception ex){}
				try
				{
					key.channel().close();
				}
				catch(Exception ex)
				{
					logger.severe("Exception during channel close "+ex.getMessage());
				}
				key.cancel();
			}
			catch(IOException excep)
			{
				new NetworkEventProcessor.RequestNetworkEventProcessor(request, -5).run();
				logger.info("SEVERE : NIONetDataProcessor : IOException  [ATTACHMENT] "+key.attachment()+ " [MESSAGE] "+excep.getMessage());
				try{request.close();}
			    catch(Exception ex){}
				try
				{
					key.channel().close();
				}
				catch(Exception ex)
				{
					logger.severe("Exception during channel close "+ex.getMessage());
				}
				key.cancel();
			}
			catch(Exception e)
			{
				// Unlike the two handlers above, this path neither closes the request nor the
				// channel; it only cancels the key and detaches the request.
				NetworkEventProcessor.process(request, -5);
				if(key != null)
				{
					key.cancel();
	                key.attach(null);
	                return;
				}
			}

			// An interest set left at 0 would never fire again, so the key is put back to waiting
			// for reads.
			if(key != null && key.isValid())	
			{
				if(key.interestOps()==0)
				{
					try
					{
						key.interestOps(SelectionKey.OP_READ);
					}
					catch(Exception ex) {}
				}
			}

		} 
    }
}
