/*
 * Builds a fixed set of started NioSelector threads and spreads new connections over them
 * round-robin. Each assembler is bound to its selector before the connect is queued there.
 * initialize must succeed before connect is used.
 */
package com.adventnet.wms.common.nio.tcp;

import com.adventnet.wms.common.exception.WMSException;

public class NioSelectorFactory
{
	private static NioSelector[] selectors = null;
	private static int maxselectors = 0, scnt = 0, selecttimeout = 100;

	public static boolean initialize(int maxselectors)
	{
		return initialize(maxselectors, selecttimeout);
	}

	/**
	 * Returns false if any selector fails to open; maxselectors is only recorded after all
	 * selectors have started.
	 */
	public static boolean initialize(int maxselectors, int selecttimeout)
	{
		try
		{
			selectors = new NioSelector[maxselectors];
			for (int i = 0; i < selectors.length; i++)
			{
				NioSelector sel = new NioSelector(selecttimeout);
				sel.start();
				selectors[i] = sel;
			}
			NioSelectorFactory.maxselectors = maxselectors;
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	public static void connect(String host, int port, PacketAssembler pasm) throws WMSException
	{
		connect(host, port, pasm, -1);
	}

	public static void connect(String host, int port, PacketAssembler pasm, int sendbuffersize) throws WMSException
	{
		try
		{
			NioSelector sel = getSelector();
			pasm.setSelector(sel);
			sel.connect(host, port, pasm, sendbuffersize);
		}
		catch(Exception e)
		{
			// The cause is not chained; only the host name reaches the caller.
			throw new WMSException("Exception while trying to connect to host "+host);
		}
	}
	
	private static NioSelector getSelector()
	{
		try
		{
			// Cycles through the array: with 3 selectors, scnt gives 0, 1, 2, 0. If indexing or
			// the modulo throws, it falls back to the first selector and resets the counter.
			NioSelector selector = selectors[scnt++];
			scnt = scnt % maxselectors;
			return selector;
		}
		catch(Exception ex)
		{
			NioSelector selector = selectors[0];
			scnt = 0;
			return selector;
		}
	}
}
