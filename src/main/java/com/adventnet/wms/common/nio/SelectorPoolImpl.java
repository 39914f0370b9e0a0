package com.adventnet.wms.common.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Vector;

public class SelectorPoolImpl extends SelectorPool
{
	/**
	 * Round-robin index into selectorarr for the next registration.
	 */
	private int scnt = 0;
	public SelectorProcessor[] selectorarr;    
	private int selectorcount;
	private int selectorindex;
	private int activeselectiontimeout = 100;
	int printlog = 0;
	
	public SelectorPoolImpl(int count)
	{
		this.selectorcount = count;
	}

	public SelectorPoolImpl(int count,int timeout)
	{
		this.selectorcount = count;
		activeselectiontimeout = timeout;
	}
	
	@Override
	public void init() throws IOException
	{
		this.selectorarr = new SelectorProcessor[selectorcount];
		
		for(int i = 0; i < this.selectorcount; i++)
		{
			// Each processor is its own thread with its own Selector, started at once.
			selectorarr[i] = new SelectorProcessor(Selector.open(),i,activeselectiontimeout);
			selectorarr[i].start();
			System.out.println("Read SelectorProcessor "+ i + " Initialized And Started");
		}
		System.out.println("SelectorProcessorPool :: Read SelectorProcessors :: "+scnt+" Initialized");
	}

	@Override
	public void connect(String host, int port, HttpRequest req) throws IOException
	{
		SocketChannel sc = SocketChannel.open();
		try {
			sc.configureBlocking(false);
			InetAddress iadd = InetAddress.getByName(host);
			sc.connect(new InetSocketAddress(iadd, port));
		}
		catch(IOException ex) {
			sc.close();
			throw ex;
		}

		req.setSocketChannel(sc);

		// Out-of-range index falls back to selector 0. The connect is already in progress, so its
		// completion is seen via OP_CONNECT.
		try {
			selectorarr[scnt].register(sc,req,false);
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			selectorarr[0].register(sc,req,false);
		}
		
		// Unsynchronized, so concurrent callers may land on the same selector.
		scnt++;
		scnt = scnt%selectorcount;
	}
	
	
	@Override
	public void registerReadWrite(SocketChannel sc, HttpRequest request) throws IOException
	{
		try{
			selectorarr[scnt].register(sc,request,true);
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			selectorarr[0].register(sc,request,true);
		}
		scnt++;
		scnt = scnt%selectorcount;
	}

	@Override
	public String getDebugInfo(boolean details)
	{
		StringBuilder sbuilder = new StringBuilder();
		for(int i=0;i<selectorcount;i++)
		{
			sbuilder.append(selectorarr[i].getName()+"\r\n");
			if(details)
			{
				sbuilder.append(selectorarr[i].getKeys()+"\r\n");
			}
			sbuilder.append(selectorarr[i].getKeySize()+"\r\n");
			Thread.State state = selectorarr[i].getThreadState();
			sbuilder.append("State - "+state.name()+"\r\n");
			sbuilder.append("\r\n");
		}
		return sbuilder.toString();
	}

	/**
	 * This class is used to pick the selection keys from the Selector.
	 * Lets NIONetDataProcessor read the socket and process it.
	 */

	class SelectorProcessor extends Thread{
	private boolean started = false;
	private Selector selector;
	private int index;
	//Timeout blocking period
	private int timeout = 100;
	/**
	 * Registrations are queued here and applied by the selector thread itself. Calling
	 * channel.register from another thread can block while select is running.
	 */
	private Vector channelRegVector = new Vector();
	
	public SelectorProcessor(Selector selector, int index,int timeout){
		super("SelectorProcessor-"+index);
		this.selector = selector;
		this.index = index;
		this.timeout = timeout;
	}
	
	public void register(SocketChannel sc,HttpRequest request, boolean tunnel){
		Object[] channelDetArr = {sc,request,tunnel};
		
		channelRegVector.add(channelDetArr);
		
	}

	private void registerSocketChannels() {
		
		if(channelRegVector == null)return;
		
		// Drain all pending registrations before each select. A failed registration is dropped
		// silently.
		while(channelRegVector.size() > 0){
			try{
				//Get the vector and construct the object..
				Object[] channelDetArr = (Object[])channelRegVector.firstElement();
				channelRegVector.removeElement(channelDetArr);
				
				SocketChannel channel = (SocketChannel) channelDetArr[0];
				HttpRequest request = (HttpRequest) channelDetArr[1];
				boolean tunnel = (Boolean) channelDetArr[2];
				
				SelectionKey key;
				// Plain connects wait for OP_CONNECT (handleKey finishes them); tunnels wait for both read and write.
				if(!tunnel)
					key = channel.register(selector,SelectionKey.OP_CONNECT);
				else
					key = channel.register(selector,SelectionKey.OP_READ|SelectionKey.OP_WRITE);
				key.attach(request);
				
			}catch(Exception ex){
				//Invalid registration, skip it
			}
		}
	}

	public String getKeys(){
		return this.selector.keys().toString();
	}

	public String getKeySize(){
		return ""+this.selector.keys().size();
	}

	public Thread.State getThreadState(){
		return this.getState();
	}
	
	public int getTimeout(){
		return this.timeout;
	}
	
	@Override
		public void run() {
			started = true;
			int i = 0;
			while(true){
				try {
					registerSocketChannels();
					/*
					 * <b>Select the channel every timeout milli seconds and 
					 * handle the channel all using the handleKey method.</b>
					 */
					selector.select(timeout);
					// Sleeps 1 ms on one pass in every 25, since i cycles 0 to 24.
					if(i == 0){
						try{Thread.sleep(1);}catch(Exception ex){}
					}

					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext()){
						//Remove and Process the key to..
						SelectionKey key = (SelectionKey)it.next();
						// The key must be removed from the selected set, or it stays selected and
						// is handled again on the next pass.
						it.remove();
						
						try{
							handleKey(key);
						}catch(IOException IE){
							//If Any Exception -> Cancel the key and Channel; 
							try{
								HttpRequest request = (HttpRequest)key.attachment();
								request.close();
							}
							catch(Exception ex){}
							
							try{
								key.channel().close();
							}catch(Exception ex1){
								System.out.println("Exception while closing socket channel "+IE.getMessage());
							}
							key.cancel();
						}catch(NullPointerException npe){
							//Eat the exception and proceed the
							//normal operation of the thread;
						}catch(RuntimeException rex){
							System.out.println("Runtime Exception ");
						}catch(Exception exx){
							//Just Don't do anything and Proceed with the loop
						}
					}
					i++;
					i = i%25;
				} 
				catch(Exception ex){
					//Eat all the exceptions and cont. with the operation
				}
			}
		}
	/**
	 * handleKey - A key request handler 
	 * @param key
	 * @throws IOException
	 */
	private void handleKey(SelectionKey key) throws IOException{
		HttpRequest request = (HttpRequest)key.attachment();
		try {
				if (key.isConnectable()){
					try {
						SocketChannel sc = (SocketChannel) key.channel();
						//Finish the connection..
						if(sc.finishConnect()){
							if (request.isSSL()){
								if(!request.isHSDone())
								{
									// Re-registering returns the same key with new interest ops;
									// the attachment is set again so the handshake sees this key.
									key = sc.register(selector,SelectionKey.OP_READ|SelectionKey.OP_WRITE);
									key.attach(request);
									boolean status = request.doHandshake(key);
									if(status)
									{
										request.setHSDone();
										//Status code # 1 == connection established
										NetworkEventProcessor.process(request,1);
									}
								}
							} else {
								//Status code # 1 == connection established
								NetworkEventProcessor.process(request,1);
								
								key = sc.register(selector,SelectionKey.OP_READ);
								key.attach(request);
							}
						}
						else {
							//Not connected yet, wait for connect again
							key.interestOps(SelectionKey.OP_CONNECT);
						}
					} 
						catch (IOException ex) {
						//Returning a Connection Refused error case....
						EventDispatcher.process(request,-1);
						// Closed here, so the -5 of the handler below finds it closed and reports nothing more.
						request.close();
						throw ex;
					}
				} 
				// Non-short-circuit OR; both readiness flags are tested, and a cancelled key
				// throws CancelledKeyException here.
				if (key.isReadable() | key.isWritable()) {
					//Check the ready ops
					int readyOps = key.readyOps();
					if(readyOps != 0)
					{
						//Clear the interestOps to not receive second events for reads..
						key.interestOps(0);
						NIONetDataProcessor.process(key,readyOps);
					}
				}
				
		}
		catch (CancelledKeyException cke) {
			//Channel is closed.. so send the nw.error message
					//Use the Network Error Layer here.
					NetworkEventProcessor.process(request,-5);
					try
					{
						request.close();
					}
					catch(Exception ex)
					{
						//eat up
					}
					try
					{
						key.channel().close();
					}
					catch(Exception ex)
					{
						System.out.println("Exception during channel close "+ex.getMessage());
					}
					key.cancel();
		}
		catch(IOException ies){
					//On failed send 
					//Use the Network Error Layer here.
					NetworkEventProcessor.process(request,-5);
					try
					{
						request.close();
					}
					catch(Exception ex)
					{
						//eat up
					}
					
					try
					{
						key.channel().close();
					}
					catch(Exception ex)
					{
						System.out.println("Exception during channel close "+ex.getMessage());
					}
					key.cancel();
					String exceptionMsg = ies.getMessage();
					if(exceptionMsg != null && exceptionMsg.contains("Inbound closed")) {
						System.out.println("IOException Inbound closed "+exceptionMsg);
					}
					throw ies;
		}
	}
}
}
