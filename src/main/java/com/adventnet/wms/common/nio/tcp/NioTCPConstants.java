/*
 * Integer status codes; the selector and worker code pass DISCONNECT and RETRY to onDisconnect.
 */
package com.adventnet.wms.common.nio.tcp;

public class NioTCPConstants
{
	public static final int DISCONNECT = -1;
	public static final int RETRY= -2;
	public static final int TIMEOUT = -3;
	public static final int CONNECT_FAILURE = -4;
	public static final int CONNECT = 0;
	public static final int READ = 1;
}
