/*
 * Keeps one normal selector pool, and optionally one high-priority pool, for each port, keyed by
 * the port's decimal string; init builds and starts the pools, and each getter returns null for a
 * port that was never initialized.
 */
package com.adventnet.wms.common.nio;

import java.io.IOException;
import java.util.HashMap;

public class SelectorPoolFactory
{
	private static SelectorPoolFactory spool;
	private static HashMap<String,SelectorPool> selectorPoolMap = new HashMap<String,SelectorPool>();
	private static HashMap<String,SelectorPool> highpriorityselectorPoolMap = new HashMap<String,SelectorPool>();
	
	public static SelectorPool getInstance(int port)
	{
		if(selectorPoolMap.containsKey(port+""))
			return selectorPoolMap.get(port+"");
		else
			return null;
	}

	public static SelectorPool getHighPriorityInstance(int port)
	{
		if(highpriorityselectorPoolMap.containsKey(port+""))
			return highpriorityselectorPoolMap.get(port+"");
		else
			return null;
	}
	
	public static void init(int port, int count) throws IOException
	{
		// A high-priority count of -1 means no high-priority pool is made for the port.
		init(port,count,-1);
	}
	
	public static void init(int port, int count, int highprioritycount) throws IOException
	{
		// The select timeout defaults to 100 milliseconds.
		init(port,count,highprioritycount,100);
	}

	public static void init(int port, int count, int highprioritycount,int timeout) throws IOException
	{			
		//store it in the hashmap#selectorPoolMap
		SelectorPool httppool =  new SelectorPoolImpl(count,timeout);
		httppool.init();
		selectorPoolMap.put(port+"", httppool);
		if(highprioritycount != -1)
		{
			// Made without the timeout argument, so it keeps SelectorPoolImpl's default select
			// timeout of 100.
			SelectorPool highpriorityhttppool =  new SelectorPoolImpl(highprioritycount);
			highpriorityhttppool.init();
			highpriorityselectorPoolMap.put(port+"", highpriorityhttppool);
		}
	}
}
