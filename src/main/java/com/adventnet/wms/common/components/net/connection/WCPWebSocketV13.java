package com.adventnet.wms.common.components.net.connection;

import com.adventnet.wms.common.components.net.util.WCPConstants;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WebSocket (RFC 6455, version 13) under a WCPBIOClientConn. Once open, a write thread sends
 * what the connection's poll gives as binary frames; incoming frames go to its onMessage. Used
 * for one connect: WCPBIOClientConn makes a new one for each.
 */
class WCPWebSocketV13 extends WebSocketClient {

    private static final Logger LOGGER = Logger.getLogger(WCPWebSocketV13.class.getName());
    /**
     * In milliseconds, the WebSocketClient's connect timeout.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final long POLL_TIME = 1000L;
    private static final long PAUSED_WAIT = 100L;

    private final WCPBIOClientConn conn;
    private volatile boolean opened = false;
    private volatile boolean connectException = false;
    private volatile Thread writeThread = null;

    WCPWebSocketV13(String url, WCPBIOClientConn conn) throws Exception {
        super(new URI(url), new Draft_6455(), null, CONNECT_TIMEOUT);
        this.conn = conn;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // Set first so that onClose can tell an opened connection from a refused one.
        opened = true;
        Thread thread = new Thread(this::write, WCPConstants.WCP_THREAD_PREFIX + WCPConstants.WCP_WRITE_THREAD + "/" + conn.getPoolName() + "/" + conn.getRemoteIP());
        thread.setDaemon(true);
        // Assigned before conn.onConnect runs, so an interruptWriteThread call made during
        // onConnect finds the thread.
        writeThread = thread;
        conn.onConnect();
        // Started only after onConnect, so the write loop never runs before the connection has
        // done its connect work.
        thread.start();
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        conn.onMessage(data);
        // An incoming packet is usually acked: wake the write thread to send the ack.
        conn.interruptWriteThread();
    }

    @Override
    public void onMessage(String text) {
        // Text frames are handled as their UTF-8 bytes, the same as binary frames.
        onMessage(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // A connection that never opened was refused (connect or handshake).
        connectException = !opened;
        LOGGER.info("[WCP][WebSocket closed][" + conn.getPoolName() + "][" + conn.getRemoteIP() + "] code=" + code + " reason=" + reason + " remote=" + remote);
        conn.onClose();
    }

    @Override
    public void onError(Exception ex) {
        LOGGER.log(Level.WARNING, "[WCP][WebSocket error][" + conn.getPoolName() + "][" + conn.getRemoteIP() + "]", ex);
    }

    /**
     * 0 not yet connected, 1 open, 2 closing, 3 closed.
     */
    public int getConnectionStaus() {
        return getReadyState().ordinal();
    }

    /**
     * Whether this connect was refused, so that the connection never opened.
     */
    public boolean isConnectException() {
        return connectException;
    }

    public void interruptWriteThread() {
        Thread thread = writeThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void write() {
        // The loop ends once the socket is no longer open; the thread then clears writeThread, so
        // later interrupts do nothing.
        while (isOpen()) {
            // While paused only acks go out; the 100 ms sleep checks the pause again, and an
            // interrupt cuts it short.
            if (conn.isPaused() && conn.isAckQueueEmpty()) {
                try {
                    Thread.sleep(PAUSED_WAIT);
                } catch (InterruptedException e) {
                    // an ack to send
                }
                continue;
            }
            // Waits at most a second, so the loop notices a closed socket within about that time.
            byte[] data = conn.poll(POLL_TIME);
            // A wake-up that came after poll returned is not needed any more.
            Thread.interrupted();
            if (data == null) {
                continue;
            }
            try {
                send(data);
                conn.punchWCPDataSizeStats(data.length, WCPConstants.STATS_WCP_DATA_STATUS_SUCCESS);
            } catch (Exception ex) {
                // The failed packet goes to storeFailedPacket, and the loop keeps sending the
                // rest.
                conn.storeFailedPacket(data, data.length, ex);
            }
        }
        writeThread = null;
    }
}
