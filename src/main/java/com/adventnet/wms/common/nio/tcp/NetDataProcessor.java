/*
 * Moves ready socket events off the selector thread and onto worker thread pools. process checks
 * the key's PacketAssembler attachment, closes the channel and cancels the key when the assembler
 * is missing or invalid, and queues a Processor job on the high-priority or normal executor. Each
 * Processor runs under the assembler's lock object. It handles a read (with an SSL/TLS handshake
 * where needed), a write, or a connect completion. It maps failures to onDisconnect with RETRY or
 * DISCONNECT. initialize must run before process, and the high-priority pool is only built when
 * both high-priority counts differ from -1.
 */
package com.adventnet.wms.common.nio.tcp;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.exception.WMSSSLCertificateException;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetDataProcessor
{
	/**
	 * Raw queues backing the two executors; they have no capacity bound, so submitted jobs wait in
	 * the queue rather than being rejected.
	 */
	private static LinkedBlockingQueue queue, highpriorityqueue;
	private static ThreadPoolExecutor executor, highpriorityexecutor;
	
	public static void initialize(int threadcount, int maxthreadcount)
	{
		initialize(threadcount, maxthreadcount, -1, -1);
	}
	
	public static void initialize(int threadcount, int maxthreadcount, int highprioritythreadcount, int maxhighprioritythreadcount)
	{
		queue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutor(threadcount, maxthreadcount, 100, TimeUnit.MILLISECONDS, queue);		
		if (highprioritythreadcount != -1 && maxhighprioritythreadcount != -1)
		{
			highpriorityqueue = new LinkedBlockingQueue();
			highpriorityexecutor = new ThreadPoolExecutor(highprioritythreadcount, maxhighprioritythreadcount, 100, TimeUnit.MILLISECONDS, highpriorityqueue);
		}
	}
	
	public static void process(SelectionKey key, int readyops) throws CancelledKeyException, WMSException
	{
		PacketAssembler pasm = (PacketAssembler) key.attachment();
		if (pasm == null || !pasm.isValid())
		{
			try
			{
				key.channel().close();
			}
			catch(Exception e)
			{
			}
			try
			{				
				key.cancel();
			}
			catch(Exception e)
			{
			}			
			return;
		}
		
		if(!key.isValid() || !((SocketChannel)key.channel()).isOpen())
		{
			try
			{
				key.channel().close();
			}
			catch(Exception e)
			{
			}
			
			
			try
			{				
				key.cancel();
			}
			catch(Exception e)
			{
			}
			// Instead of returning, a dead key is still handed to a job with readyops -1, so the
			// assembler is closed on a pool thread under its lock rather than here.
			readyops = -1;
		}
		
		if(pasm.isHighPriority())
		{
			highpriorityexecutor.execute(new Processor(key, readyops));
		}
		else
		{
			executor.execute(new Processor(key, readyops));
		}
	}
	
	static class Processor implements Runnable
	{
		private SelectionKey key = null;
		private int readyops;
		
		public Processor(SelectionKey key, int readyops)
		{
			this.key = key;
			this.readyops = readyops;
		}
				
		@Override
		public void run()
		{
			PacketAssembler pasm = (PacketAssembler) key.attachment();
			if (pasm == null || !pasm.isValid())
			{
				try
				{
					key.channel().close();
				}
				catch(Exception e)
				{
				}
				try
				{				
					key.cancel();
				}
				catch(Exception e)
				{
				}			
				return;
			}
			// Jobs for one assembler are serialized on this lock, so a read, write or connect job
			// never overlaps another job that takes the same lock object.
			synchronized (pasm.getLockObject())
			{
				try
				{
					if ((readyops == -1) || !key.isValid() || !((SocketChannel)key.channel()).isOpen())
					{
						close(pasm);
						return;
					}
					// Read goes first: when both read and write are ready, the write branch runs
					// after it in the same job.
					if( ( readyops & SelectionKey.OP_READ ) == SelectionKey.OP_READ )
					{	
						// A plain channel, or a TLS channel whose handshake has not started, reads
						// directly; SSL channels and TLS channels mid-handshake go through
						// doHandshake until setHSDone.
						if (!pasm.isSSL() && !(pasm.isTLS() && pasm.isHSStarted()))
						{
							pasm.readData(key);
							// The selector set interest to 0 before dispatch, so OP_READ is ORed
							// back here; ORing keeps any other interest, such as OP_WRITE, that
							// readData may have set.
							key.interestOps(key.interestOps() | SelectionKey.OP_READ);
						}
						else
						{
							if (!pasm.isHSDone())
							{
								boolean status = pasm.doHandshake(key);
								if (status)
								{
									pasm.setHSDone();
									// Interest is reset to exactly OP_READ, dropping the OP_WRITE
									// used to drive the handshake; readData then picks up any
									// application data that arrived with the final handshake
									// records.
									key.interestOps(SelectionKey.OP_READ);
									pasm.onHandshake();
									pasm.readData(key);
								}
							}
							else
							{
								pasm.readData(key);
								key.interestOps(key.interestOps() | SelectionKey.OP_READ);
							}						
						}				
					}
					// Write and connect are exclusive here: a connect event is only looked at when
					// OP_WRITE is not set.
					if((readyops & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE)
					{
						if ((pasm.isSSL() && !pasm.isHSDone()) || (pasm.isTLS() && pasm.isHSStarted() && !pasm.isHSDone()))
						{
							boolean hsstaus = pasm.doHandshake(key);
							if (hsstaus)
							{
								pasm.setHSDone();
								key.interestOps(SelectionKey.OP_READ);
								pasm.onHandshake();
								pasm.readData(key);
							}
						}
						else
						{
							pasm.handleWrite(key);
						}
					}
					else if((readyops & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT)
					{
						try
						{
							// false means the connect is still pending: past the retry limit,
							// onConnectFailure gets the elapsed milliseconds since the first
							// attempt and the key is dropped; otherwise OP_CONNECT is re-armed and
							// the retry counted.
							if (!pasm.getSocketChannel().finishConnect())
							{
								if (pasm.isConnectRetryLimitExceeded())
								{
									pasm.onConnectFailure(System.currentTimeMillis()-pasm.getInitConnectTime());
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
									}
									return;
								}
								else
								{
									key.interestOps(SelectionKey.OP_CONNECT);
									pasm.incrementConnectRetry();
									return;
								}
							}
						}
						catch(IOException ex)
						{
							close(pasm);
							try
							{
								pasm.onConnectFailure(System.currentTimeMillis()-pasm.getInitConnectTime());
								
								try
								{
									key.channel().close();
								}
								catch(Exception e)
								{
								}
								
								key.cancel();
								key.attach(null);
								return;
							}
							catch(Exception e)
							{
								return;
							}
						}
						
						
						// Only SSL starts its handshake on connect; a TLS channel takes the plain
						// branch and gets onConnect, with its handshake begun later once
						// isHSStarted is true.
						if (pasm.isSSL())
						{
							if (!pasm.isHSDone())
							{
								boolean status = pasm.doHandshake(key);
								if (status)
								{
									pasm.setHSDone();
									key.interestOps(SelectionKey.OP_READ);
									pasm.onHandshake();
								}
							}
							else
							{
								key.interestOps(SelectionKey.OP_READ);
								pasm.onConnect();
							}
						}
						else
						{
							key.interestOps(SelectionKey.OP_READ);
							pasm.onConnect();
						}
					}
					
				}				
				catch(ConnectException ce)
				{
					close(pasm);
					// Only "Connection refused" is reported as RETRY and returns; any other
					// ConnectException falls out of the catch chain to the interest-restoring step
					// below.
					if(ce.getMessage() != null && ce.getMessage().contains("Connection refused"))
					{					
						try
						{
							if(key != null)
							{
								pasm.onDisconnect(NioTCPConstants.RETRY);
							}							
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						return;
					}
					
				}
				catch(WMSSSLCertificateException excep)
				{
					// A certificate failure closes the assembler and drops the key without any
					// onDisconnect callback.
					close(pasm);
					if(key != null)
					{
						key.cancel();
						key.attach(null);
					}
				}
				catch(IOException ce)
				{
					close(pasm);
					// A timeout is reported as RETRY and leaves the key alone; every other
					// IOException reports DISCONNECT and cancels and detaches the key.
					if(ce.getMessage() != null && ce.getMessage().contains("Connection timed out"))
					{					
						try
						{
							if(key != null)
							{
								pasm.onDisconnect(NioTCPConstants.RETRY);							
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						return;
					}
					else
					{
						pasm.onDisconnect(NioTCPConstants.DISCONNECT);
						if(key != null)
						{
							key.cancel();
							key.attach(null);
						}
						return;
					}
				}
				
				catch(Exception e)
				{
					// Unlike the branches above, this one does not call close(pasm); it closes
					// only the channel.
					pasm.onDisconnect(NioTCPConstants.DISCONNECT);
					if (key != null)
					{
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
					return;
				}				
				
				// Catch-all for paths that left interest at 0, such as an unfinished handshake or
				// a plain write, so the selector keeps reporting reads for this channel.
				if (key != null && key.isValid() && key.interestOps() == 0)			 
				{
					try
					{					
						key.interestOps(SelectionKey.OP_READ);
					}
					catch (Exception e)
					{
					}
				}
				return;
			}
		}
		
		/**
		 * Exceptions from pasm.close are printed and swallowed, so the caller's cleanup and
		 * callbacks still run after a failed close.
		 */
		private void close(PacketAssembler pasm)
		{
			try
			{
				pasm.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
