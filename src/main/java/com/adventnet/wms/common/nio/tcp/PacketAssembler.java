/*
 * Manages one non-blocking TCP connection as an abstract base: it holds the socket channel, its
 * selection key and, for encrypted connections, a TCPSSLWrapper, and routes each read, write and
 * handshake step either through that wrapper or straight to the channel. The route depends on
 * connectionType: 0 is plain, 1 is plain until switchTLS or a handshake starts, and 2 is encrypted
 * from the first byte. Subclasses receive events through the abstract callbacks, with incoming
 * bytes going to onData. The SSL lists, context, connection type and buffer sizes must be set
 * before setSocketChannel (or switchTLS), because the wrapper is built from their values at that
 * moment. readData, writeData, handleWrite and doHandshake all serialize on the shared niolock.
 */
package com.adventnet.wms.common.nio.tcp;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.exception.WMSSSLCertificateException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

public abstract class PacketAssembler {
	

	private static Logger logger = Logger.getLogger(PacketAssembler.class.getName());
	private SocketChannel sc;
	private TCPSSLWrapper ssl;
	private SSLContext sslCntx;
	private int connectionType;
	private boolean hsdone = false;
	/**
	 * Counts consecutive reads that produced no bytes; readData throws once it passes
	 * maxZeroReadCount, so with the default of 100 the 101st empty read in a row fails.
	 */
	private int zeroReadCount = 0;
	private int maxZeroReadCount = 100;
	private SelectionKey key = null;
	private int connectretrycount = 0;
	private int connectretryMaxCount = 10;
	private NioSelector selector = null;
	/**
	 * The one lock shared by reads, writes and handshakes; getLockObject exposes it so callers can
	 * join the same critical sections.
	 */
	private Object niolock = new Object();
	private boolean hsstarted = false;
	private int writebuffersize = 8192;
	private int readbuffersize = 8192;
	private int maxwritebuffersize = 40960;
	private boolean highpriority = false;
	/**
	 * Plain-mode outgoing queue, kept in write mode so that its position is the number of queued
	 * bytes; writeData swaps in larger buffers, handleWrite drains and compacts it, and close sets
	 * it to null. It is allocated with the initial 8192 bytes, so a later setWriteBufferSize does
	 * not resize it.
	 */
	private ByteBuffer writeBB = ByteBuffer.allocate(writebuffersize);
	private ArrayList<String>sslversions = new ArrayList<String>();
	private ArrayList<String>ciphersuites = new ArrayList<String>();
	private ArrayList<String>ignoredsslversions = new ArrayList<String>();
	private ArrayList<String>ignoredciphersuites = new ArrayList<String>();
	private boolean ignorecertificatevalidation = false;
	private boolean ignorechainverification = false;
	
	private long initConnectTime;  
	
	/**
	 * Appends the entries CommonUtil.getList returns, so repeated calls add to each other; null
	 * leaves the list unchanged. The lists are read only when a wrapper is built, so changes after
	 * that do not reach an existing wrapper.
	 */
	public void setSSLVersions(String versions) {
		if(versions != null) {
			sslversions.addAll(CommonUtil.getList(versions));
		}
	}
	
	public void setCipherSuites(String suites) {
		if(suites != null) {
			ciphersuites.addAll(CommonUtil.getList(suites));
		}
	}
	
	public void setIgnoredSSLVersions(String versions) {
		if(versions != null) {
			ignoredsslversions.addAll(CommonUtil.getList(versions));
		}
	}
	
	public void setIgnoredCipherSuites(String suites) {
		if(suites != null) {
			ignoredciphersuites.addAll(CommonUtil.getList(suites));
		}
	}
	
	public void ignoreCertificateValidation() {
		this.ignorecertificatevalidation = true;
	}
	
	public void ignoreChainVerification() {
		this.ignorechainverification = true;
	}
	
	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}
	
	public void setSelector(NioSelector selector) {
		this.selector = selector;
	}

	public void setSSLContext(SSLContext sslCntx) {
		this.sslCntx = sslCntx;
	}
	
	public void setHighPriority() {
		this.highpriority = true;
	}
	
	/**
	 * Stamps the start time reported by getInitConnectTime. For type 2 the wrapper is built now;
	 * if construction throws, the exception is swallowed and ssl keeps its previous value, which
	 * is null on a first call.
	 */
	public void setSocketChannel(SocketChannel sc) {
		this.sc = sc;
		initConnectTime =  System.currentTimeMillis();
		try {
			if(isSSL()) {
				this.ssl = new TCPSSLWrapper(sc, sslCntx, sslversions, ciphersuites, ignoredsslversions, ignoredciphersuites);
				this.ssl.setWriteBufferSize(writebuffersize, maxwritebuffersize);		
			}
		} catch (Exception ex) { 
		} 
	}
	
	/**
	 * Upgrades an already connected channel: after this, hsstarted sends reads, writes and
	 * handleWrite through the new wrapper. Read and write interest is requested so the selector
	 * drives the first handshake step. This needs the key to be set; if setInterestOps throws, the
	 * wrapper and flag are already in place.
	 */
	public void switchTLS() {
		try {
			this.ssl = new TCPSSLWrapper(sc, sslCntx, sslversions, ciphersuites, ignoredsslversions, ignoredciphersuites);
			this.ssl.setWriteBufferSize(writebuffersize, maxwritebuffersize);	
			this.hsstarted = true;
			setInterestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		} catch(Exception ex) { 
		} 
	}
	
	public void switchTLS(SSLContext sslcontxt) {
		this.sslCntx = sslcontxt;
		switchTLS();
	}
	
	
	public void setSelectionKey(SelectionKey key) {
		this.key = key;
	}
	
	/**
	 * The key must have been set through setSelectionKey or handleWrite, otherwise this throws
	 * NullPointerException.
	 */
	public void setInterestOps(int ops) {
		this.key.interestOps(ops);
	}
	
	public void setWriteModeForKey() {
		this.selector.setWriteModeForKey(sc); 
	}
	
	public SocketChannel getSocketChannel() {
		return this.sc;
	}
	
	public Object getLockObject() {
		return niolock;
	}
	
	public boolean isSSL() {
		return this.connectionType == 2;
		
	}
	
	public boolean isTLS() {
		return this.connectionType == 1;		
	}
	
	public boolean isPlain() {
		return this.connectionType == 0;		
	}
	
	public void setHSDone() {
		this.hsdone = true;
	}
	
	public boolean isHSDone() {
		return this.hsdone;
	}
	
	public boolean isHSStarted() {
		return this.hsstarted;
	}

	/**
	 * Prefers the wrapper's own interest set when one exists. It returns -1 on any failure, such
	 * as a cancelled key or a key that was never set.
	 */
	public int getInterestOps() {
		try {
			if(this.ssl != null) {
				return this.ssl.getInterestOps();
			}
			else {
				return this.key.interestOps();
			}
		}
		catch(Exception ex) {
			return -1;
		}
	}

	/**
	 * Only affects what is created later: the next wrapper and the growth limits in writeData. It
	 * does not change the existing wrapper or writeBB.
	 */
	public void setWriteBufferSize(int size,int maxsize) {
		this.writebuffersize = size;
		this.maxwritebuffersize = maxsize;
	}
	
	public void setReadBufferSize(int size) {
		this.readbuffersize = size;
	}

	/**
	 * Collects the causes of e, not e itself, in order. It stops at the first cause already seen,
	 * so a cause chain that loops back cannot spin forever.
	 */
	public List<Throwable> getThrowableList(Exception e) {
		List<Throwable> tList = new ArrayList<Throwable>();
		try {
			Throwable cause = e.getCause();
			while(cause != null) {
				if(!tList.contains(cause)) {
					tList.add(cause);
				}
				else {
					break;
				}
				cause = cause.getCause();
			}
		}
		catch(Exception excep) {
		}
		return tList;
	}
	
	public boolean doHandshake() throws Exception {
		return doHandshake(key);
	}
	
	/**
	 * Plain connections need no handshake and report done at once. An IOException whose cause
	 * chain holds a WMSSSLCertificateException is reported through onSSLExceptions with its code
	 * and message, and the connection is closed. Any IOException yields false, while other
	 * exception types propagate to the caller.
	 */
	public boolean doHandshake(SelectionKey key) throws Exception {
		if(this.connectionType == 0) {
			return true;
		}
		this.hsstarted = true;
		synchronized (niolock) {
			try {
				this.hsdone = ssl.doHandshake(key);
				return this.hsdone;
			}catch (IOException e) {
				List<Throwable> throwables = this.getThrowableList(e);
				for (int traceCount=0;traceCount<throwables.size();traceCount++) {
					try {
						Throwable t=throwables.get(traceCount);
						if(t instanceof WMSSSLCertificateException) {
							WMSSSLCertificateException excep = (WMSSSLCertificateException)t;
							onSSLExceptions(excep.getErrorCode(),excep.getErrorMsg());
							close();
						}
					} catch (Exception e1) {
					}
				}
				return false;
			}
		}
	}
	
	/**
	 * Encrypted traffic goes through the wrapper, which must finish the handshake before any
	 * application data is read. Handshake steps therefore leave count at 0 and raise
	 * zeroReadCount. A negative count, meaning end of stream, throws WMSException.
	 */
	public void readData(SelectionKey key) throws Exception {
		synchronized (niolock) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(this.readbuffersize);
			int count = 0; // stays 0 while the handshake is still in progress
			if(isSSL() || (isTLS() && (hsstarted || hsdone))) {
				if(ssl.doHandshake(key)) {
					this.hsdone = true;
					count = ssl.read();
					if(count>0) {
						zeroReadCount = 0;
						// The wrapper's decrypted buffer replaces the fresh one and is flipped so
						// that reading starts at its first byte.
						byteBuffer = ssl.getDataBuffer();
						byteBuffer.flip(); 
					}
				} 
			}
			else {
				// Plain read, for example 5 bytes: after flip, limit is 5, and exactly those 5
				// bytes are copied below.
				count = ((SocketChannel)key.channel()).read(byteBuffer);
				byteBuffer.flip(); 
			}
			if (count > 0) {
				zeroReadCount = 0;
				// Copies exactly count bytes into a new array, so onData gets data that does not
				// depend on the buffer being reused.
				byte[] arr = new byte[count];
				byteBuffer.get(arr, 0, arr.length);
				onData(arr);
				byteBuffer.clear();
			}
			else if (count < 0) {
				throw new WMSException("Key Read Count < 0");
			}
			else if (count == 0) {
				zeroReadCount++;
				if(zeroReadCount > maxZeroReadCount) {
					throw new WMSException("Key Read Count = 0 : Max Crossed");
				}
			}
			byteBuffer.clear();
			byteBuffer = null;
			// Keeps the write interest that a handshake step or a write from onData has set.
			key.interestOps(key.interestOps() | SelectionKey.OP_READ);
		}
	}
	
	public void writeData(ByteBuffer bb) throws Exception {
		writeData(new ByteBuffer[] {bb});
	}
	
	/**
	 * On the encrypted route the wrapper queues the data, and the interest is set to write only
	 * until handleWrite resets it. On the plain route each source is appended to writeBB, sized by
	 * src.capacity() rather than its remaining bytes.
	 */
	public void writeData(ByteBuffer[] buffers) throws Exception {
		synchronized (niolock) {	
			try{
				if(isSSL() ||  (isTLS() && (hsstarted || hsdone))) {
					ssl.writeData(buffers);
					key.interestOps(SelectionKey.OP_WRITE);
				}
				else {
					for (int i = 0; i < buffers.length; i++) {
						ByteBuffer src = buffers[i];
						//this is for large data
						if(writeBB.position() == 0 && src.capacity() <= maxwritebuffersize) {
							ByteBuffer bb = ByteBuffer.allocate(src.capacity());
							writeBB.flip();
							bb.put(writeBB);
							writeBB = bb;
							writeBB.put(src);
							key.interestOps(SelectionKey.OP_WRITE);
							continue;
						}
						else if(((writeBB.capacity() - writeBB.position()) > src.capacity())) { 
							writeBB.put(src);	 		
						}
						else if(src.capacity() + writeBB.position() < writebuffersize) {
							
							ByteBuffer bb = ByteBuffer.allocate(writebuffersize);
							writeBB.flip();
							bb.put(writeBB);
							writeBB = bb;

							writeBB.put(src);	 	
						}
						else if(src.capacity() + writeBB.position() > writeBB.capacity()*2) {	
						
							if((src.capacity() + writeBB.position()) < maxwritebuffersize) { 
								int en_size = src.capacity() + writeBB.position(); 
								ByteBuffer bb = ByteBuffer.allocate(en_size);
								writeBB.flip();
								bb.put(writeBB); 
								writeBB = bb;
								writeBB.put(src);
							}
							else {
								throw new IOException("Exceeded max allowed size "+(src.capacity()+writeBB.position())+" Allowed "+maxwritebuffersize);
							}

						}
						else {
							
							// Otherwise the capacity doubles. For example, capacity 8192, position
							// 8000 and a 300-byte source need 8300, which gets 16384 bytes.
							ByteBuffer bb = ByteBuffer.allocate(2*writeBB.capacity());
							writeBB.flip();
							bb.put(writeBB); 
							writeBB = bb;
							writeBB.put(src);
						}
						key.interestOps(SelectionKey.OP_WRITE);
					}
				}
			}catch(Exception e){
				throw e;
			}
		}
	}
	
	/**
	 * The key passed in is adopted only if none was set. Interest changes on the plain route go to
	 * this.key.
	 */
	public void handleWrite(SelectionKey key) throws IOException,CancelledKeyException { 
		if(this.key == null){
			this.key = key; 
		}
		synchronized (niolock) {
			try {
				if (isSSL() ||  isTLS() && (hsdone == true || hsstarted == true)) {
					ssl.handleWrite(key);
				}
				else {
					writeBB.flip();
					SocketChannel sk = (SocketChannel) key.channel();
				    int written;
				    boolean proceed = true;
				    // Writes until the channel takes nothing, either because the socket buffer is
				    // full or because nothing is left, pausing 1 ms after each successful write.
				    // Example: 10000 queued bytes written as 8000, then 2000, then 0.
				    while (proceed) {
				    	written = sk.write(writeBB);
				    	if(written <=0) {
				    		proceed = false;
				    	}
				    	else {
				    		try {
				    			Thread.sleep(1);
				    		}		
				    		catch(Exception ex) {
				    			logger.fine(this+" Exception in sleep during write "+ex.getMessage());
				    		} 
				    	}		    	
				    }
					// compact moves unsent bytes to the front and returns the buffer to write
					// mode. Any leftover keeps write interest; an empty queue switches the key
					// back to read only.
					writeBB.compact();
					if(writeBB.position() > 0){
						this.key.interestOps(SelectionKey.OP_WRITE);
					}
					else { 
						this.key.interestOps(SelectionKey.OP_READ);
					}
				}
			}catch(CancelledKeyException cex) {
				throw cex;
			}catch(IOException ex) {
				throw ex;
			}
		}
	}
	
	protected void incrementConnectRetry() {
		this.connectretrycount++;
	}
	
	public void setConnectRetryMaxCount(int maxcount) {
		this.connectretryMaxCount = maxcount;
	}
	
	public int getConnectRetryCount() {
		return this.connectretrycount;
	}
	
	public long getInitConnectTime() {
		return this.initConnectTime;
	}
	
	/**
	 * The check is strictly greater, so with the default maximum of 10 the eleventh increment is
	 * the first to report exceeded.
	 */
	protected boolean isConnectRetryLimitExceeded() {
		return this.connectretrycount > this.connectretryMaxCount;
	}
	
	protected boolean isHighPriority() {
		return this.highpriority;
	}
	
	public abstract void onConnect();
	
	public abstract void onConnectFailure(long initconntime);
	
	public abstract void onDisconnect(int connectstate);
	
	public void onSSLExceptions(int code,String msg) {
	}
	
	public abstract void onHandshake();
	
	public abstract void onData(byte[] data);
	
	public abstract void onClose();
	
	public boolean isValid() {
		return true;
	}
	
	/**
	 * Each resource is released in its own try, so a failure closing one does not stop the rest.
	 * onClose always runs at the end. Because sc becomes null, a second call skips the channel
	 * step but still runs the other steps and onClose.
	 */
	public void close() {
		
		try {
			if(sc != null) {
				this.sc.close();
				this.sc = null;
			}
		}
		catch(Exception ex){
			//ignore
		}
		
		try {
			if(ssl != null) {
				this.ssl.close();
			}
		}
		catch(Exception ex){
			//ignore
		}		 
		
		if(key != null) {
			try {
				key.channel().close();
				key.cancel();
			}
			catch(Exception ex) {}
		}
		this.writeBB = null;
		onClose(); 
	}
}
