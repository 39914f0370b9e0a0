package com.adventnet.wms.common.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/**
 * Client-side TLS over a non-blocking SocketChannel. Call doHandshake until it returns true; only
 * then may read and write be used, and both throw IllegalStateException before that.
 */
public class SSLWrapper {

    private SocketChannel sc;

    private ByteBuffer dataBuffer;
    private static int dataBBSize = 4096;

    protected SSLEngine sslEngine = null;
    private int appSize;

    private int netSize;
    private ByteBuffer inBB;
    private ByteBuffer outBB;
    
    private int max_size = 1024*1024;

    /**
     * Empty source for wrap calls that produce only handshake or close records; it is shared by
     * all instances and never written to.
     */
    private static ByteBuffer handShakeBB = ByteBuffer.allocate(0);

    private SSLEngineResult.HandshakeStatus sslHSStatus;
    private boolean sslHSComplete;
    private boolean close = false;
    
    private int sizecheckcounter = 0;
    /**
     * The engine gets host (and the channel's remote port) for the server name and checks that the
     * server's certificate is for host. If host is null, or SSLManager does not flag it, the engine
     * keeps its default protocols. A failure while filtering protocols is printed and otherwise
     * ignored.
     */
    public SSLWrapper(SocketChannel sc, SSLContext sslCntx, String host) throws IOException {
        this.sc = sc;
        sc.configureBlocking(false);
        sslEngine = sslCntx.createSSLEngine(host, sc.socket().getPort());
        SSLParameters params = sslEngine.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslEngine.setSSLParameters(params);
	try
	{

    	    String[] protocols = sslEngine.getEnabledProtocols();
	    List<String> protocolSupportedList = new ArrayList<String>(Arrays.asList(protocols));
	    if(host != null ) {
		if(SSLManager.ignoreSSLVersion(host)){
	   	   protocolSupportedList.removeAll(SSLManager.getSSLVersionIgnoreList());
	   	   sslEngine.setEnabledProtocols(protocolSupportedList.toArray(new String[0]));
		   }
	    }
	}

	catch(Exception ex)
	{
	    ex.printStackTrace();
	}
        sslEngine.setUseClientMode(true);
        // The loop starts in NEED_UNWRAP, so the first doHandshake call reads from the socket even
        // though a client engine would first need to wrap.
        sslHSStatus = SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
        sslHSComplete = false;
        netSize = sslEngine.getSession().getPacketBufferSize();
        inBB = ByteBuffer.allocate(netSize);
        outBB = ByteBuffer.allocate(netSize);
        // Start outBB empty (limit 0) so hasRemaining is false until a wrap fills it.
        outBB.position(0);
        outBB.limit(0);
        appSize = sslEngine.getSession().getApplicationBufferSize();
        this.dataBuffer = ByteBuffer.allocate(appSize);
    }

    /**
     * Resize the internal data buffer.
     */
    private void resizeDataBB() {
        // Double the buffer only while it is below max_size, keeping the unread bytes. For
        // example, 16K grows to 32K, 64K, up to 1M; after that it stops growing. The capacity
        // check also keeps a zero-capacity buffer from being doubled to zero.
        if (dataBuffer.remaining() < appSize 
                && (dataBuffer.capacity() > 0)  && (dataBuffer.capacity() < max_size)) {
            ByteBuffer bb = ByteBuffer.allocate(dataBuffer.capacity() * 2);
            dataBuffer.flip();
            bb.put(dataBuffer);
            dataBuffer = bb;
        }
    }

    /**
     * Call this after consuming everything getDataBuffer returned; read appends and never clears
     * it.
     */
    public void clearDataBuffer() {
        this.dataBuffer.clear();
    }

    /**
     *  Flushes the buffer to the network, non blocking
     *  @param bb ByteBuffer
     *  @return boolean true if the buffer has been emptied out, false otherwise
     *  @exception IOException thrown if an error occur during a write
     */
    private boolean flush(ByteBuffer bb) throws IOException {
        // A single non-blocking write; it may send only part of bb, which keeps its position for
        // the next call.
        sc.write(bb);
        return !bb.hasRemaining();
    }

    /**
     *  Does an SSL handshake
     *  @param sk SelectionKey the key that this ssl handshaker is associated with, may be null.
     *  @return boolean true when SSL handshake is complete, false otherwise (which means its pending. The handshake will happen during writes and subsequent reads)
     */
    public boolean doHandshake(SelectionKey sk) throws IOException {
        if (sslHSComplete) {
            return sslHSComplete;
        }
        // Bytes left from an earlier wrap must reach the peer before any further handshake step.
        if (outBB.hasRemaining()) {
            if (!flush(outBB)) {
                return false;
            }
            // See if we need to switch from write to read mode
            switch (sslHSStatus) {
                case FINISHED:
                    sslHSComplete = true;
                // Falls through on purpose: after FINISHED or NEED_UNWRAP, interest switches to
                // reading.
                case NEED_UNWRAP:
                    /* Handshake finished, so register the socket, sk to selector with the READ op */
                    if (sk != null) {
                        sk.interestOps(SelectionKey.OP_READ);
                    }
                    break;
            }
            return sslHSComplete;
        }

        switch (sslHSStatus) {
            case NEED_UNWRAP:
                // End of stream during the handshake closes inbound and fails the handshake.
                if (sc.read(inBB) == -1) {
                    sslEngine.closeInbound();
                    throw new SSLException("SSL - end of stream during handshake");
                }
                needIO:
                while (sslHSStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    inBB.flip();
                    SSLEngineResult result = sslEngine.unwrap(inBB, dataBuffer);
                    // compact keeps any partial TLS record for the next read.
                    inBB.compact();
                    sslHSStatus = result.getHandshakeStatus();
                    switch (result.getStatus()) {
                        case OK:
                            switch (sslHSStatus) {
                                case FINISHED:
                                    sslHSComplete = true;
                                    // Break out of the labelled loop, not just the switch.
                                    break needIO;
                                case NOT_HANDSHAKING:
                                    throw new IOException("SSL - Invalid handshake");
                                case NEED_TASK:
                                    sslHSStatus = doTasks();
                            }
                            break;
                        /*Need some inset data for the engine; read from target */
                        case BUFFER_UNDERFLOW:
                            /* Register for reading */
                            if (sk != null) {
                                sk.interestOps(SelectionKey.OP_READ);
                            }
                            break needIO;
                        case BUFFER_OVERFLOW:
                        default:
                            throw new IOException("SSL - Invalid handshake "+result.getStatus());
                    }
                }
                // Falls through into NEED_WRAP when the unwrap asks to send next.
                if (sslHSStatus != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    break;
                }
            case NEED_WRAP:
                outBB.clear();
                SSLEngineResult result = sslEngine.wrap(handShakeBB, outBB);
                outBB.flip();
                sslHSStatus = result.getHandshakeStatus();
                switch (result.getStatus()) {
                    case OK:
                        if (sslHSStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                            sslHSStatus = doTasks();
                        }
                        if(sk!=null) {
                            sk.interestOps(SelectionKey.OP_WRITE);
                        }
                        break;
                    default:
                        throw new IOException("SSL Invalid handshake "+result.getStatus());
                }
                break;
            default:
                // NEED_TASK or NOT_HANDSHAKING here is unexpected and becomes an unchecked
                // exception.
                throw new RuntimeException("SSL Invlaid hand shake state"+sslHSStatus+"");
        }
        return sslHSComplete;
    }

    /**
     * Runs the sslengine tasks
     *  @return SSLEngineResult.HandshakeStatus . Current hand shake status
     */
    private SSLEngineResult.HandshakeStatus doTasks() {
        // Delegated tasks run on the calling selector thread, which blocks until they finish.
        Runnable runnable;
        while ((runnable = sslEngine.getDelegatedTask()) != null) {
            runnable.run();
        }
        return sslEngine.getHandshakeStatus();
    }
    /**
     *  Does a raw read from the socket, and returns whatever is read.
     *  This function calls should always follow a successful (non unknown) call to doHandshake.
     *  It may return zero on successful return.
     *  @return int the number of bytes read, zero is returned if there are no bytes for reading (which is not an error), -1 if end of stream.
     *  @exception IOException thrown if any error occurs during read.
     *  @exception IllegalStateException thrown if read is called before SSL handshake has been performed.
     */
    public int read() throws IOException {
        if (!sslHSComplete) {
            throw new IllegalStateException();
        }
        // pos marks how much decrypted data was already buffered, so the return value counts only
        // new bytes.
        int pos = dataBuffer.position();
        // While more than 25600 bytes are still unconsumed, return without reading. More than 25
        // such calls in a row fail the read; any call below the threshold resets the count.
        if(pos > 25600){ 
		//too much unread data: give up after repeated calls instead of looping
		sizecheckcounter++;
		if(sizecheckcounter > 25){
			throw new IOException("Looping");
		}
        	return pos;
	}else{
		sizecheckcounter = 0;
        }
        if (sc.read(inBB) == -1) {
            sslEngine.closeInbound();
            return -1;
        }

      int currentpos = dataBuffer.position();
      SSLEngineResult result;
    // Unwrap as many records as inBB holds. Stop when nothing is consumed, 1M is reached, inBB is
    // drained, or a record is incomplete. A record that yields no data (a TLS 1.3 session ticket)
    // does not stop the loop, or the records behind it would wait in inBB for a read event.
    do{
         this.resizeDataBB();
            inBB.flip();
            result = sslEngine.unwrap(inBB, dataBuffer);
            inBB.compact();
            currentpos = dataBuffer.position();
            switch (result.getStatus()) {
                case OK:
                case BUFFER_UNDERFLOW:
                    if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                        doTasks();
                    }
                    break;
                case BUFFER_OVERFLOW:
                default:
                    // An overflow or close after some data arrived still returns that data; the
                    // error is raised only when nothing new was produced.
                    if (dataBuffer.position() - pos > 0) {
                        break;
                    }
                    throw new IOException("SSL sslEngine error read " + result.getStatus());
            }
    } while(result.bytesConsumed()!=0&&currentpos<max_size&&inBB.position()!=0&&result.getStatus()!= SSLEngineResult.Status.BUFFER_UNDERFLOW);
    return dataBuffer.position() - pos;
    }     

    /**
     *  Gets the application data buffer which is filled with the decrypted data.
     *  This will be a non-null value after a read call.<br><b>NOTE:</b> You will need to reset the
     *  buffer using {@link #clearDataBuffer} after reading all the byte[] from the buffer.
     *  @return ByteBuffer the application data buffer
     */
    public ByteBuffer getDataBuffer(){
        return this.dataBuffer;
    }


     /**
     *  Does a raw write to the socket after SSL handshaking has been completed
     *  @param src ByteBuffer
     *  @return int the number of bytes queued for writing. The number of bytes accepted for writing is reflected on the ByteBuffer.
     *  @exception IOException thrown if the socket write operation encountered an error.
     */
    public int write(ByteBuffer src) throws IOException {
        if (!sslHSComplete) {
            throw new IllegalStateException("SSL Invalid Handshake state Write");
        }
        return this.completeWrite(src);
    }

    /**
     * Returns the count of src bytes consumed by wrap, not bytes sent. It returns 0 while an older
     * record is still pending in outBB, and src is then left untouched.
     */
    private int completeWrite(ByteBuffer src) throws IOException {
        int retValue = 0;
        /**
         *  we empty the outbuffer , before we make sure that outbuffer is 
         *  empty, after that we empty the current  buffer 
         */
         if ((outBB.hasRemaining()) && (!this.flush(outBB))){ 
                return retValue;
            }
        // Reached only when outBB is empty, so clearing it loses nothing.
        outBB.clear();
        SSLEngineResult result = sslEngine.wrap(src, outBB);
        retValue = result.bytesConsumed();
        outBB.flip();
        switch (result.getStatus()) {
            case OK:
                if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    doTasks();
                }
                if (outBB.hasRemaining()) {
                    this.flush(outBB);
                }
                break;
            case BUFFER_OVERFLOW:
            case BUFFER_UNDERFLOW:
            case CLOSED:
            default:
                throw new IOException("SSL slEngine error write "+result.getStatus() );
        }
        return retValue;    
    }
    /**
     *  Closes the connection, returns true if the connection is completely closed.
     *  Depending upon the state, this might return a false saying there are still some
     *  data left to be sent to the peer before closing
     *  @return boolean false if not completely closed yet, true otherwise
     *  @exception IOException thrown on any abnormal error i.e. sslEngineResult NOK.
     */
    public boolean close() throws IOException{
        SSLEngineResult result = null;
        // Bytes an earlier write or close left unsent go out first; until then close returns false.
        if (outBB.hasRemaining() && !this.flush(outBB)) {
            return false;
        }
        // Repeat calls after outbound is done and sent return true at once.
        if(sslEngine.isOutboundDone()){
            return true;
        }
        sslEngine.closeOutbound();
        outBB.clear();
        result = sslEngine.wrap(handShakeBB, outBB);
        if(result.getStatus()!=SSLEngineResult.Status.CLOSED) {
            throw new SSLException("SSL Invalid close state");
        }
        outBB.flip();
        if(outBB.hasRemaining()) {
            this.flush(outBB);
        }
        // True only when the close_notify record went out in full and the engine needs no further
        // wrap.
        return !outBB.hasRemaining() && result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP;
    }
}
