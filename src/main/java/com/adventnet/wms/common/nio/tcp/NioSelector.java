/*
 * Runs one Selector on its own thread and owns every registration with it. connect opens a
 * non-blocking channel and only queues the channel and its assembler. setWriteModeForKey also just
 * queues the channel. The run loop applies both queues before each select, so registration and
 * interest changes happen on the selector thread itself. Each selected key has its interest
 * cleared to 0 and is passed to NetDataProcessor, whose worker job restores interest when done.
 */
package com.adventnet.wms.common.nio.tcp;

import com.adventnet.wms.common.exception.WMSSSLCertificateException;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class NioSelector extends Thread
{
	private Vector channelRegVector = new Vector();
	private Vector writeModeKeysVector = new Vector();
	
	private Selector  selector;
	private int selecttimeout;
	
	public NioSelector(int selecttimeout) throws Exception
	{
		this.selecttimeout = selecttimeout;
		selector = Selector.open();
	}
	
	/**
	 * A sendbuffersize of -1 keeps the socket's default send buffer; the connect may finish now or
	 * stay pending, and registration is left to the selector thread in both cases.
	 */
	public void connect(String host, int port, PacketAssembler pasm, int sendbuffersize) throws Exception
	{
		SocketChannel sc = SocketChannel.open();
		if (sendbuffersize != -1)
		{
			sc.socket().setSendBufferSize(sendbuffersize);
		}
		sc.configureBlocking(false);
		try
		{
			InetAddress iadd = InetAddress.getByName(host);
			sc.connect(new InetSocketAddress(iadd, port));
		}
		catch (Exception e)
		{
			// Closing before rethrowing stops a failed lookup or connect from leaking the open
			// channel.
			sc.close();
			throw e;
		}
		pasm.setSocketChannel(sc);
		register(sc, pasm);
	}
	
	private void register(SocketChannel sc, PacketAssembler pasm)
	{
		Object[] channelIdArr = {sc, pasm};
		channelRegVector.add(channelIdArr);
	}
	
	private void registerSocketChannels()
	{	
		if (channelRegVector == null )
		{
			return;
		}

		// i rises while the vector shrinks, so one pass handles only part of the queue: with 4
		// entries, i=0 (size 4→3), i=1 (3→2), then i=2 stops, leaving 2 entries for the next loop
		// pass.
		for ( int i = 0; i < channelRegVector.size(); i++ )
		{
			Object[] channelSesIdArr = (Object[]) channelRegVector.firstElement();
			channelRegVector.removeElement(channelSesIdArr);

			if ( channelSesIdArr != null && channelSesIdArr.length == 2 )
			{
				SocketChannel sc = (SocketChannel )channelSesIdArr[0];
				PacketAssembler pasm = (PacketAssembler)channelSesIdArr[1];
				SelectionKey key = null;
				
				try
				{
					if (pasm != null)
					{
						// Connected SSL channels register for read and write and start the
						// handshake; plain ones register for read and get onConnect; pending ones
						// register for OP_CONNECT and count one retry.
						if(sc.isConnected() && sc.finishConnect())
						{
							if (pasm.isSSL())
							{
								if (!pasm.isHSDone())
								{
									key = sc.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ );
									key.attach(pasm);
									pasm.setSelectionKey(key);
									pasm.doHandshake(key);
								}
							}
							else
							{
								key = sc.register(selector, SelectionKey.OP_READ );
								key.attach( pasm );
								pasm.setSelectionKey(key);
								pasm.onConnect();
							}
						}
						else
						{
							key = sc.register(selector, SelectionKey.OP_CONNECT );
							key.attach( pasm );
							pasm.setSelectionKey(key);
							pasm.incrementConnectRetry();
						}
					}
				}
				catch(ConnectException ce)
				{
					ce.printStackTrace();
					// Refusals close the channel and report RETRY; other ConnectExceptions are
					// only printed.
					if(ce.getMessage().contains("Connection refused"))
					{
						try
						{
							sc.close();
							if(pasm != null)
							{
								processRetry(pasm);
							}	
						}
						catch (Exception cee)
						{
							cee.printStackTrace();
						}
					}
				}
				catch(WMSSSLCertificateException excep)
				{  
					if(key != null)
					{
						try
						{
							key.channel().close();
						}
						catch(Exception e)
						{
						}
						
						key.cancel();
						key.attach(null);
						// This return ends the whole pass, so any entries still queued wait for
						// the next loop pass.
						return;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					try
					{
						sc.close();
					}
					catch(Exception ex)
					{
					}
					processDisconnect(pasm);
				}
			}
		}
	}

	/**
	 * Callable from any thread; on its next loop pass the selector thread replaces the key's
	 * interest with OP_READ | OP_WRITE.
	 */
	public void setWriteModeForKey(SocketChannel sc)
	{
		writeModeKeysVector.add(sc);
	}

	private void registerWriteMode()
	{
		try
		{
		    if (writeModeKeysVector == null || writeModeKeysVector.size() == 0)
			{
				return;
			}
	
			Enumeration en = writeModeKeysVector.elements();
			while (en.hasMoreElements())
			{
				SocketChannel sc = (SocketChannel) en.nextElement();
				try
				{
					SelectionKey key = sc.keyFor(selector);
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				try
				{
					writeModeKeysVector.remove(sc);
				}
				catch(Exception exp)
				{
					exp.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void run()
	{
		int count = 1;
		while(true)
		{
			registerSocketChannels();
			registerWriteMode();
			try
			{
				selector.select(selecttimeout);
				// count starts at 1, so the first 1 ms sleep follows 249 selects and later sleeps
				// come every 250 selects.
				if ((++count % 250) == 0)
				{
					try
					{
						Thread.sleep(1);
						count =0;
					}
					catch(Exception e)
					{
					}
				}
				Iterator it = selector.selectedKeys().iterator();
				while(it.hasNext())
				{
					SelectionKey key = (SelectionKey)it.next();
					it.remove();
					try
					{
						handleKey(key);
					}
					catch(Exception e)
					{
						if(key != null)
						{
							try
							{
								key.channel().close();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							try
							{
								key.cancel();
								key.attach(null);
							}
							catch(Exception exp)
							{
								exp.printStackTrace();
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void handleKey(SelectionKey key)
	{
		try
		{
			int readyops = key.readyOps();		
			if (readyops == 0)
			{
				return;
			}
			// Clearing interest stops the selector reporting this key again while a pool job is
			// still handling it.
			key.interestOps(0);	
			NetDataProcessor.process(key, readyops);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if (key != null)
			{
				processDisconnect((PacketAssembler)key.attachment());
				try
				{
					key.channel().close();
				}
				catch(Exception ex)
				{					
				}
				key.cancel();
				key.attach(null);
			}
		}
	}
	
	private void processDisconnect(PacketAssembler pasm)
	{		
		try
		{
			pasm.onDisconnect(NioTCPConstants.DISCONNECT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void processRetry(PacketAssembler pasm)
	{		
		try
		{
			pasm.onDisconnect(NioTCPConstants.RETRY);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
