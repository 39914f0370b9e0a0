/*
 * Abstract contract for pools that open connections and register socket channels, each with its
 * HttpRequest, for selector-driven I/O.
 */
package com.adventnet.wms.common.nio;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public abstract class SelectorPool 
{
	public abstract void init() throws IOException;
	public abstract void connect(String host, int port, HttpRequest req) throws IOException;
	public abstract void registerReadWrite(SocketChannel sc, HttpRequest req) throws IOException;	
	public abstract String getDebugInfo(boolean debug);
}
