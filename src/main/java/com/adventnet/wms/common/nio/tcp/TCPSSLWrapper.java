/*
 * Runs a client-side TLS session over a non-blocking SocketChannel that a selector drives. The
 * constructor configures an SSLEngine with protocols, cipher suites and hostname checking, and
 * sizes the buffers. The caller then calls doHandshake on each readiness event until it returns
 * true; only after that may read, writeData and handleWrite be used. Incoming records collect in
 * inBB and are unwrapped into dataBuffer, which the caller drains through getDataBuffer and
 * clearDataBuffer. Outgoing plaintext is staged in writeBB and encrypted into outBB, which
 * handshake and close records share; each step sets the key's interest ops to the event it needs
 * next.
 */
package com.adventnet.wms.common.nio.tcp;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/*
 * Provides client-mode SSL on top of a non-blocking SocketChannel.
 */
public class TCPSSLWrapper {

    /**
     * Channel that carries the TLS records; key is captured on the first handleWrite call and is
     * read afterwards by getInterestOps.
     */
    private SocketChannel sc;
    private SelectionKey key;

    /**
     * Decrypted application bytes, kept in fill mode; they accumulate across reads until the
     * caller clears them, and resizeDataBB grows the buffer by doubling.
     */
    private ByteBuffer dataBuffer;

    private static int dataBBSize = 4096;

    private SSLEngine sslEngine = null;

    /**
     * Engine session sizes: appSize is the most plaintext one record can yield and netSize is the
     * largest TLS record; together they size dataBuffer, inBB and outBB.
     */
    private int appSize;
    private int netSize;
    /**
     * inBB holds ciphertext read from the socket in fill mode, and compact keeps unconsumed bytes
     * at its front; outBB holds encrypted records in drain mode.
     */
    private ByteBuffer inBB;
    private ByteBuffer outBB;
    /**
     * Caps dataBuffer growth and how far read keeps unwrapping in one call.
     */
    private int max_size = 1024 * 1024;
    /**
     * Empty source passed to wrap when the engine only has to emit handshake or close records;
     * instances can share it because nothing is ever put into it.
     */
    private static ByteBuffer handShakeBB = ByteBuffer.allocate(0);
    /**
     * writebuffersize is the minimum size writeData grows writeBB to, and maxwritebuffersize is
     * the size at which writeData throws; writeBB itself is allocated here with the default size.
     */
    private int writebuffersize = 8192;
    private int maxwritebuffersize = 5 * 8192;

    private ByteBuffer writeBB = ByteBuffer.allocate(writebuffersize);

    /**
     * Next handshake step, replaced by the handshake status of each engine result.
     */
    private SSLEngineResult.HandshakeStatus sslHSStatus;

    /**
     * Set once the engine reports FINISHED; read and writeData check it.
     */
    private boolean sslHSComplete;

    private boolean close = false;

    private static Logger logger = Logger.getLogger(TCPSSLWrapper.class
            .getName());

    /**
     * Keeps the engine's default protocols and cipher suites.
     */
    public TCPSSLWrapper(SocketChannel sc, SSLContext sslCntx)
            throws IOException {
        this(sc, sslCntx, null, null, null, null);
    }

    public TCPSSLWrapper(SocketChannel sc, SSLContext sslCntx,
            ArrayList<String> sslversion, ArrayList<String> ciphersuites)
            throws IOException {
        this(sc, sslCntx, sslversion, ciphersuites, null, null);
    }

    /**
     * An explicit list replaces the engine defaults, and each ignore list is used only when its
     * explicit list is null or empty. If applying a list fails, the stack trace is printed and the
     * remaining settings keep the engine defaults.
     */
    public TCPSSLWrapper(SocketChannel sc, SSLContext sslCntx,
            ArrayList<String> sslversion, ArrayList<String> ciphersuites,
            ArrayList<String> ignoresslversions,
            ArrayList<String> ignoreciphersuites) throws IOException {
        this.sc = sc;

        sc.configureBlocking(false);

        // The host comes from the socket's remote address and is passed to the engine along with
        // the remote port; it also enables the hostname check below.
        String host = getHost();
        if (host != null) {
            sslEngine = sslCntx.createSSLEngine(host, sc.socket().getPort());
        } else {
            sslEngine = sslCntx.createSSLEngine();
        }

        // Client mode is set first, so that the lists below start from the client's defaults.
        sslEngine.setUseClientMode(true);

        try {
            String protocols[]= sslEngine.getEnabledProtocols();
            String cp[]= sslEngine.getEnabledCipherSuites();
            
         // Copied into ArrayLists because the lists from Arrays.asList cannot shrink and removeAll
         // is used on them.
         List<String> protocolSupportedList= new ArrayList<String>(Arrays.asList(protocols));
            List<String> cipherSuiteSupportedList= new ArrayList<String>(Arrays.asList(cp));
            
            // An explicit cipher list takes priority. The ignore list filters only the suites that
            // are enabled by default.
            if (ciphersuites != null && ciphersuites.size() > 0) {
                sslEngine.setEnabledCipherSuites(ciphersuites.toArray(new String[0]));
            	
            }else if (ignoreciphersuites != null && ignoreciphersuites.size()>0){
               // Ignore entries match by substring: an entry "RC4" drops every enabled suite whose
               // name contains RC4.
               List<String> ciphersuitelist= removeSelectiveCPSuiteList(cipherSuiteSupportedList, ignoreciphersuites);
                sslEngine.setEnabledCipherSuites(ciphersuitelist.toArray(new String[0]));
 			               				
            }
			if (sslversion != null && sslversion.size() > 0) {
                sslEngine.setEnabledProtocols(sslversion
                        .toArray(new String[0]));
            }else if(ignoresslversions != null && ignoresslversions.size()>0){				
			    // Protocols are removed by exact name, unlike cipher suites.
			    protocolSupportedList.removeAll(ignoresslversions);
                sslEngine.setEnabledProtocols(protocolSupportedList.toArray(new String[0]));
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        // With a host name known, the engine checks the server certificate against it as HTTPS
        // does; without one, no hostname check is set.
        if (host != null) {
            SSLParameters sslParams = sslEngine.getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            sslEngine.setSSLParameters(sslParams);
        }

        // The first doHandshake call therefore starts in the read-and-unwrap branch, and the
        // engine's result decides the next step.
        sslHSStatus = SSLEngineResult.HandshakeStatus.NEED_UNWRAP;

        sslHSComplete = false;

        netSize = sslEngine.getSession().getPacketBufferSize();

        inBB = ByteBuffer.allocate(netSize);
        outBB = ByteBuffer.allocate(netSize);

        // Empty in drain mode, so doHandshake, handleWrite and close see nothing pending at first.
        outBB.position(0);
        outBB.limit(0);

        appSize = sslEngine.getSession().getApplicationBufferSize();

        dataBuffer = ByteBuffer.allocate(appSize);
    }
    
    /**
     * Only later reallocations in writeData use these values; the current writeBB keeps its size.
     */
    protected void setWriteBufferSize(int size, int maxsize) {
		this.writebuffersize = size;
		this.maxwritebuffersize = maxsize;
	}

    /**
     * Requires a prior handleWrite call, since key is only stored there.
     */
    protected int getInterestOps() {
        return key.interestOps();
    }

    /**
     * Returns null if reading the remote address throws, which selects the engine without host and
     * port; getHostName may do a reverse name lookup.
     */
    private String getHost() {
        try {
            Socket socket = sc.socket();
            return socket.getInetAddress().getHostName();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Collects each supported suite that contains any ignore entry, then removes them all; a suite
     * that matches several entries is added more than once, which removeAll tolerates. The given
     * list is changed in place and returned.
     */
    private List removeSelectiveCPSuiteList( List<String> cipherSuiteSupportedList, ArrayList ignoreciphersuites) {
      ArrayList removeList= new ArrayList<String>();
      for (String cpsuite : cipherSuiteSupportedList) {
       for(int cpCnt=0;cpCnt<ignoreciphersuites.size();cpCnt++){  
          String ignorecpSuiteName=(String)ignoreciphersuites.get(cpCnt);  
          if (cpsuite.contains(ignorecpSuiteName)) {
              removeList.add(cpsuite);				  
           }
         }
      }
      if (removeList.size()>0) {
          cipherSuiteSupportedList.removeAll(removeList);
      }      
      return cipherSuiteSupportedList;
    }

    /**
     * Doubles dataBuffer when less than one record of plaintext fits, keeping contents and
     * position: capacity 16384 with 2000 bytes free and appSize 16384 becomes 32768 holding the
     * same bytes. Growth stops once capacity is at least max_size.
     */
    private void resizeDataBB() {
        if (dataBuffer.remaining() < appSize && dataBuffer.capacity() > 0
                && dataBuffer.capacity() < max_size) {
            ByteBuffer bb = ByteBuffer.allocate(dataBuffer.capacity() * 2);
            dataBuffer.flip();
            bb.put(dataBuffer);
            dataBuffer = bb;
        }
    }

    /**
     * read returns early while position is above zero, so this must follow consumption of the
     * data.
     */
    public void clearDataBuffer() {
        dataBuffer.clear();
    }

    /**
     * A single non-blocking write; true only when the buffer drained completely.
     */
    private boolean flush(ByteBuffer bb) throws IOException {
        sc.write(bb);
        return !bb.hasRemaining();
    }

    /**
     * Returns the byte count so handleWrite can stop when the socket accepts nothing.
     */
    private int flushData() throws IOException {
        return sc.write(outBB);
    }

    /**
     * Call on each selector event until it returns true; while the handshake is running it returns
     * false after setting the key's interest to the event needed next.
     */
    public boolean doHandshake(SelectionKey sk) throws IOException {

        if (sslHSComplete) {
            return sslHSComplete;
        }

        // Records from an earlier wrap must reach the peer before the next step; after a partial
        // send it waits for writability.
        if (outBB.hasRemaining()) {
            if (!flush(outBB)) {
                sk.interestOps(SelectionKey.OP_WRITE);
                return false;
            }
            // Once the records are flushed, the state saved at wrap time picks the next event;
            // FINISHED marks completion and falls through to wait for reads.
            switch (sslHSStatus) {
            case FINISHED:
                sslHSComplete = true;
            case NEED_UNWRAP:
                if (sk != null)
                    sk.interestOps(SelectionKey.OP_READ);
                break;
            case NEED_WRAP:
                if (sk != null)
                    sk.interestOps(SelectionKey.OP_WRITE);
                break;
            default:
                break;
            }
            // Records already read into inBB would wait for a read event that may never come (the
            // peer waits for us), so they are unwrapped now.
            if (sslHSComplete || sslHSStatus != HandshakeStatus.NEED_UNWRAP || inBB.position() == 0) {
                return sslHSComplete;
            }
        }

        switch (sslHSStatus) {
        case NEED_UNWRAP:

            // At end of stream the engine is told the peer closed, and the current state is
            // returned.
            if (sc.read(inBB) == -1) {
                sslEngine.closeInbound();
                return sslHSComplete;
            }
            // Keeps unwrapping while the engine wants input, because one read can bring several
            // handshake records.
            LOOP: while (sslHSStatus == HandshakeStatus.NEED_UNWRAP) {

                // Flipped for the engine and compacted back, so the bytes of a partial record stay
                // at the front for the next read.
                inBB.flip();
                SSLEngineResult result = sslEngine.unwrap(inBB, dataBuffer);

                inBB.compact();

                sslHSStatus = result.getHandshakeStatus();

                switch (result.getStatus()) {
                case OK:
                    switch (sslHSStatus) {
                    case FINISHED:
                        sslHSComplete = true;
                        break;
                    // Delegated tasks run inline on this thread, and the status after them decides
                    // whether the loop continues.
                    case NEED_TASK:
                        sslHSStatus = doTasks();
                        break;
                    case NOT_HANDSHAKING:
                        throw new IOException("SSL - Invalid handshake");
                    default:
                        break;
                    }
                    break;
                // Only part of a record has arrived, so it waits for more bytes.
                case BUFFER_UNDERFLOW:
                    if (sk != null)
                        sk.interestOps(SelectionKey.OP_READ);
                    break LOOP;
                // BUFFER_OVERFLOW and CLOSED end the handshake with an error.
                default:
                    throw new IOException("SSL - Invalid handshake "
                            + result.getStatus());
                }
            }

            // NEED_WRAP falls into the wrap case, so the reply is produced in the same call.
            if (sslHSStatus != HandshakeStatus.NEED_WRAP) {
                break;
            }

        case NEED_WRAP:

            // outBB is already empty here, either untouched or fully flushed above, so clearing it
            // loses no records.
            outBB.clear();

            // Nothing comes from the application, so the engine emits only handshake records.
            SSLEngineResult result = sslEngine.wrap(handShakeBB, outBB);
            outBB.flip();
            sslHSStatus = result.getHandshakeStatus();

            switch (result.getStatus()) {
            case OK:
                if (sslHSStatus == HandshakeStatus.NEED_TASK) {
                    sslHSStatus = doTasks();
                }
                // The records go out on the next call through the pending-flush branch once the
                // socket is writable.
                if (sk != null)
                    sk.interestOps(SelectionKey.OP_WRITE);
                break;
            default:
                throw new IOException("SSL Invalid handshake "
                        + result.getStatus());

            }

            break;
        case FINISHED:

            sslHSComplete = true;
            break;
        // NEED_TASK or NOT_HANDSHAKING as the saved state ends the handshake with an exception.
        default:
            throw new RuntimeException("SSL Invlaid hand shake state"
                    + sslHSStatus);
        }
        return sslHSComplete;
    }

    /**
     * Runs each pending delegated task synchronously and returns the engine's status afterwards.
     */
    private HandshakeStatus doTasks() {
        Runnable runnable;
        while ((runnable = sslEngine.getDelegatedTask()) != null) {
            runnable.run();
        }
        return sslEngine.getHandshakeStatus();
    }

    /**
     * Returns how many plaintext bytes are now in dataBuffer, or -1 at end of stream; throws until
     * the handshake is complete.
     */
    public int read() throws IOException {

        if (!sslHSComplete) {
            throw new IllegalStateException();
        }

        int pos = dataBuffer.position();

        // Plaintext that has not been consumed is reported again without reading the socket until
        // clearDataBuffer resets it.
        if (pos > 0) {
            return pos;
        }

        if (sc.read(inBB) == -1) {
            sslEngine.closeInbound();
            return -1;
        }
        int currentpos = dataBuffer.position();

        SSLEngineResult result;
        // Unwraps one record after another from the buffered input, growing dataBuffer first; it
        // stops at max_size, when inBB is empty, or on underflow.
        do {
            resizeDataBB();
            inBB.flip();
            result = sslEngine.unwrap(inBB, dataBuffer);
            inBB.compact();
            currentpos = dataBuffer.position();

            switch (result.getStatus()) {
            case OK:
            case BUFFER_UNDERFLOW:
                // After tasks, break leaves the switch and reaches the bytesProduced check;
                // continue jumps straight to the loop condition.
                if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                    doTasks();
                    break;
                }
                continue;

            default:
                // Another status such as CLOSED is tolerated when this call already produced
                // plaintext, so the caller receives those bytes first.
                if (dataBuffer.position() - pos > 0) {
                    break;
                }
                throw new IOException("SSL sslEngine error read "
                        + result.getStatus());

            }

            // Reached only after tasks ran or after a tolerated status; stops when that unwrap
            // produced no plaintext.
            if (result.bytesProduced() == 0) {
                break;
            }
        } while (currentpos < max_size && inBB.position() != 0
                && result.getStatus() != Status.BUFFER_UNDERFLOW);

        // Example: position 0 before the call and three records of 1000 bytes unwrapped gives
        // 3000.
        return (dataBuffer.position() - pos);
    }

    /**
     * Bytes from 0 up to position are the plaintext; the caller consumes them and then calls
     * clearDataBuffer.
     */
    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    /**
     * Copies each buffer's bytes into writeBB for handleWrite to encrypt; nothing is sent here,
     * and sizing uses each source's capacity, not its remaining bytes.
     */
    public void writeData(ByteBuffer[] buffers) throws IOException,
            CancelledKeyException {
        for (int i = 0; i < buffers.length; i++) {
            ByteBuffer src = buffers[i];
            if (sslHSComplete) {
                // With nothing staged, writeBB is replaced by a buffer exactly the source's
                // capacity: a source of capacity 300 gives a 300-byte writeBB that is full after
                // the put.
                if (writeBB.position() == 0
                        && src.capacity() <= maxwritebuffersize) {
                    ByteBuffer bb = ByteBuffer.allocate(src.capacity());
                    writeBB.flip();
                    bb.put(writeBB);
                    writeBB = bb;
                    writeBB.put(src);
                } else {
                    // Growth with the defaults: 300 staged plus a 500-byte source is under 8192,
                    // so writeBB becomes 8192. With 9000 staged in a 9000-byte buffer and a
                    // 20000-byte source, the total of 29000 exceeds 18000 and is under 40960, so
                    // writeBB is sized to exactly 29000.
                    if ((writeBB.capacity() - writeBB.position()) > src
                            .capacity()) {
                        // Have enough space.
                        writeBB.put(src);
                    } else {
                        // Does not have enough space
                        if ((src.capacity() + writeBB.position()) < writebuffersize) {
                            // Need to resize upto write buffer size
                            ByteBuffer bb = ByteBuffer.allocate(writebuffersize);
                            writeBB.flip();
                            bb.put(writeBB);
                            writeBB = bb;
                            writeBB.put(src);

                        } else if ((src.capacity() + writeBB.position()) > (writeBB
                                .capacity() * 2)) {

                            // The check comes before any copy, so writeBB keeps what was staged,
                            // including earlier buffers of this array.
                            if ((src.capacity() + writeBB.position()) >= maxwritebuffersize) {
                                throw new IOException("Exceeded max allowed size "+(src.capacity() + writeBB.position())+" Allowed "+maxwritebuffersize);
                            }
                            
                            int en_size = src.capacity() + writeBB.position();
                            ByteBuffer bb = ByteBuffer.allocate(en_size);
                            writeBB.flip();
                            bb.put(writeBB);
                            writeBB = bb;
                            writeBB.put(src);

                        } else if ((src.capacity() + writeBB.position()) < (writeBB
                                .capacity() * 2)) { // Grow to exactly fit the pending data and src.
                            int en_size = src.capacity() + writeBB.position();
                            ByteBuffer bb = ByteBuffer.allocate(en_size);
                            writeBB.flip();
                            bb.put(writeBB);
                            writeBB = bb;
                            writeBB.put(src);
                        } else {// Double the capacity
                            // Reached only when the pending bytes plus the source equal exactly
                            // twice the current capacity.
                            ByteBuffer bb = ByteBuffer.allocate(writeBB
                                    .capacity() * 2);
                            writeBB.flip();
                            bb.put(writeBB);
                            writeBB = bb;
                            writeBB.put(src);
                        }
                    }
                }
            } else {
                throw new IllegalStateException("SSL Invalid Handshake state Write");
            }
        }
    }

    /**
     * Call when the key is writable: sends leftover records, then encrypts and sends staged data
     * until writeBB is empty or the socket blocks, and finally sets interest to WRITE if data
     * remains, otherwise READ.
     */
    public void handleWrite(SelectionKey key) throws IOException,
            CancelledKeyException {

        if (this.key == null) {
            this.key = key;
        }

        boolean write = true;

        writeloop: while (write) {

            // Earlier records go first, and after a partial send it returns so record order is
            // kept.
            if (outBB.hasRemaining()) {
                if (!flush(outBB)) {
                    if (key != null)
                        key.interestOps(SelectionKey.OP_WRITE);
                    return;
                }
            }

            SSLEngineResult result = null;

            if (writeBB.position() > 0) {

                writeBB.flip();
                outBB.clear();

                // One wrap consumes at most one record of plaintext; compact keeps the rest for
                // the next pass of the loop.
                result = sslEngine.wrap(writeBB, outBB);
                if (result != null) {

                    switch (result.getStatus()) {
                    case OK:

                        writeBB.compact();

                        boolean proceed = true;

                        outBB.flip();
                        // Writes until outBB is empty or the socket takes zero bytes; leftovers
                        // are flushed at the top of the next pass.
                        while (outBB.hasRemaining() && proceed) {
                            if (flushData() <= 0) {
                                proceed = false;
                            }
                        }

                        if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                            doTasks();
                        }
                        break;

                    // Ends the loop without an error; the staged data stays in writeBB.
                    case BUFFER_UNDERFLOW:
                        write = false;
                        break writeloop;
                    case BUFFER_OVERFLOW:
                        write = false;
                        break writeloop;
                    default:
                        throw new IOException("SSL slEngine error write "
                                + result.getStatus());
                    }
                }
            } else {
                write = false;
            }
        }

        if (writeBB.position() > 0) {
            key.interestOps(SelectionKey.OP_WRITE);
        } else {
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    /**
     * Returns true once close_notify is fully sent and the engine needs no further wrap; false
     * means call again when the socket is writable.
     */
    public boolean close() throws IOException {
        SSLEngineResult result = null;

        // Records still waiting in outBB (earlier data, or the rest of the close_notify) go out
        // first. If the socket cannot take them all, the caller must call close again.
        if (outBB.hasRemaining() && !flush(outBB)) {
            return false;
        }
        // A second call after the close_notify has been produced and sent returns true without
        // wrapping again.
        if (sslEngine.isOutboundDone()) {
            return true;
        }
        sslEngine.closeOutbound();

        outBB.clear();
        // After closeOutbound, wrapping an empty source yields the close_notify record, and CLOSED
        // is the only status accepted.
        result = sslEngine.wrap(handShakeBB, outBB);
        if (result.getStatus() != Status.CLOSED) {
            throw new SSLException("SSL Invalid close state");
        }

        outBB.flip();
        if (outBB.hasRemaining()) {
            flush(outBB);
        }

        // NEED_WRAP would mean the engine still has records to emit, so the caller must call
        // again.
        return !outBB.hasRemaining()
                && (result.getHandshakeStatus() != HandshakeStatus.NEED_WRAP);

    }

}
