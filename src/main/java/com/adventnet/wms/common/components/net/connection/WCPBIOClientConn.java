/*
 * Keeps one WebSocket link from a client pool to one remote IP and session. It decodes incoming
 * frames and produces the next outgoing frame. onMessage dispatches each packet by type to pool or
 * session handlers and queues an ack for every type it handles, except incoming acks. poll builds
 * the outgoing stream: queued acks first, then, unless paused, a stored failed packet, then a
 * rotation between callback responses and the data queue. onClose reconnects after a pause until
 * the retry window runs out, or drops the connection after repeated refusals. close only raises a
 * flag that a later poll acts on.
 */
package com.adventnet.wms.common.components.net.connection;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.components.net.WCPConfManager;
import com.adventnet.wms.common.components.net.WCPSessionManager;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPConstants;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPPacketizer;

import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a WCPConnection
 *
 */
public class WCPBIOClientConn extends WCPConnection {

    private Logger logger = Logger.getLogger(WCPBIOClientConn.class.getName());
    private WCPWebSocketV13 websocket;
    private String poolName = null;
    /**
     * The queue is the one passed to the constructor, not created here, so its capacity is set by
     * the caller.
     */
    private ArrayBlockingQueue<WCPPacket> dataQueue;
    /**
     * Filled by sendAck and drained ahead of everything else in poll, so acks go out even while
     * paused or closing.
     */
    private LinkedBlockingQueue<WCPPacket> ackQueue = new LinkedBlockingQueue<WCPPacket>();
    /**
     * The initializer is replaced by the queue passed to the constructor.
     */
    private LinkedBlockingQueue<WCPPacket> cbResponseQueue = new LinkedBlockingQueue();
    /**
     * Counts packets sent by poll. An even value gives cbResponseQueue the next turn: at 0 a
     * callback response is tried first, at 1 the data queue is used unless it is empty.
     */
    private AtomicInteger rr_index = new AtomicInteger(0);
    private volatile boolean manualClose = false;
    /**
     * -1 means no reconnect window is open. onClose stamps the first failure, and any received
     * frame resets it to -1.
     */
    private long retryTime = -1;
    private long recentPacketSentTime;
    /**
     * A packet whose send failed, held for resending by poll while retryFailedPacket is set.
     */
    private byte[] failedPacket = null;
    private boolean retryFailedPacket = false;
    private int retryFailedPacketCount = 0;
    private volatile boolean isRedirectEnabled = false;
    private volatile boolean isPolling = false;
    private volatile boolean isPaused = false;
    /**
     * Counts connect refusals since the last successful onConnect.
     */
    private AtomicInteger connRefusedRetryAttempt = new AtomicInteger(0);

    /**
     * Initializes a new WCPConnection
     *
     * @param prd Product
     * @param apiName Api name
     * @param poolName clusterName
     * @param remoteIp remote IP
     * @param sid session
     * @param connPool WCPClientConnPool
     * @param bq BufferedQueue
     * @param cbResponseQueue
     * @param connNum
     * @throws Exception
     */
    public WCPBIOClientConn(String prd, String apiName, String poolName, String remoteIp, String sid, WCPClientConnPool connPool, ArrayBlockingQueue<WCPPacket> bq, LinkedBlockingQueue<WCPPacket> cbResponseQueue, int connNum) throws Exception {
        super(prd, apiName, remoteIp, 0, sid, connPool);
        this.dataQueue = bq;
        this.poolName = poolName;
        this.cbResponseQueue = cbResponseQueue;
        this.retryTime = -1L;
        this.recentPacketSentTime = System.currentTimeMillis();
        // The socket is opened inside the constructor, so a failure to connect makes construction
        // throw.
        connect();
    }

    /**
     * Creates WebSocket connection
     *
     * @throws Exception
     */
    public void connect() throws Exception {
        // Reset on every reconnect, not only on first construction.
        this.connectionTime = System.currentTimeMillis();
        String protocol = "ws://";
        if (WCPConfManager.isSSLEnabled()) {
            protocol = "wss://";
        }
        int port = this.connPool.getPort();
        String uri = this.connPool.getURI();
        String context = this.connPool.getContext();
        String pname = "&pname=" + this.connPool.getPoolName();
        // A null token leaves the access-token parameter out of the URL.
        String wcpAccessToken = WCPConfManager.getAccessToken(apiName,this.connPool.isCustomAuth());
        if (!CommonUtil.isEmpty(wcpAccessToken)) {
            wcpAccessToken = URLEncoder.encode(wcpAccessToken, "UTF-8");
        }
        String source = "";
        String cntx = "";
        String prdId = "";
        String accessToken = "";
        String servingMode = "&x-req-origin-servingmode="+WCPAPIDispatcher.getServingMode(connPool.getApiName());
        if (wcpAccessToken != null) {
            accessToken = "&x-wcp-api-accesstoken=" + wcpAccessToken;
        }
        if (context != null) {
            cntx = "&context=" + context;
        }
        if (prd != null) {
            prdId = "&prd=" + prd;
        }
        if (apiName != null) {
            source = apiName + "-" + prd;
        }
        // Cleared so close stats from a later failure do not carry the reason of an earlier close.
        reason = null;
        this.websocket = new WCPWebSocketV13("" + protocol + remoteIp + ":" + port + uri + "?source=" + source + "&sid=" + sid.trim() + cntx + prdId + pname + servingMode + accessToken, this);
        this.websocket.connect();
    }

    /**
     * Connection Initializes
     */
    @Override
    public void onConnect() {
        // Resetting here means the three-refusal limit in onClose counts only refusals with no
        // successful connect in between.
        connRefusedRetryAttempt.set(0);
        // The idle timers in poll start from the moment of connection.
        this.recentPacketSentTime = System.currentTimeMillis();
        addConnStats("conn_onconnect", "client-onconnect");
        logger.info("[WCP][New Client Connection Established][" + poolName + "][" + remoteIp + "][" + sid + "]");
    }

    /**
     * Process OnMessag and take action according to PacketType
     * @param data byte array
     */
    @Override
    public void onMessage(byte[] data) {
        // Any incoming frame ends the reconnect window, so a later failure opens a fresh window in
        // onClose.
        if (retryTime != -1) {
            retryTime = -1;
        }
        try {
            WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
            // A frame that does not decode is ignored without an ack.
            if (packet == null) {
                return;
            }
            int packetType = packet.getPacketType();
            switch (packetType) {
                // An incoming ack. Its payload type names what was acknowledged. The round-trip
                // time uses the net-in time that poll stamped when the request or data packet went
                // out.
                case 2:
                	try {
	                	int payLoadType = packet.getPayLoadType();
	                    switch (payLoadType) {
	                        case 1:
	                        case 7:
	                        	WCPStats.addWCPClientData(prd, apiName, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(payLoadType), "ack_received");                	
	                        	if( packet.getNetInTime() != -1 ) {
	                        			WCPStats.addWCPClientRTT(prd, apiName, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(payLoadType), System.currentTimeMillis() - packet.getNetInTime());	                        		
	                        	}
	                        break;
	                        default: 
	                        	WCPStats.addWCPErrorStats("WCPBIOCLientConn.onMessage", apiName, prd, poolName,  "INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT");	                            
	                            break;
	                    }
                	} catch (Exception e) {
                		//ignore Exception
                	}
                	break;
                case 3:
                	WCPStats.addWCPClientData(prd, apiName, poolName, remoteIp, "meta", "msg_received");
                	connPool.processWCPMetaData(remoteIp, packet);
                    // Each handled type gets an ack carrying its own type. The ack only joins
                    // ackQueue and leaves on a later poll. If the handler throws, the outer catch
                    // runs and no ack is queued.
                    sendAck(packet.getPacketId(), 3);
                    break;
                case 4:
                	WCPStats.addWCPClientData(prd, apiName, poolName, remoteIp, "notify", "msg_received");
                	connPool.processWCPNotifyData(remoteIp, packet);
                    sendAck(packet.getPacketId(), 4);
                    break;
                case 5:
                    //redirect, add connection, pause, resume or start
                    if (packet.getPayLoadType() == WCPConstants.CONTROL.REDIRECT) {
                        connPool.createConnection(packet.getHeader("redirectip"));
                        logger.info("ARBINFO--> REDIRECT poolName=" + poolName + " rediectIp=" + packet.getHeader("redirectip") + " currentIp=" + remoteIp + " sid=" + sid);
                        isRedirectEnabled = true;
                    } else if (packet.getPayLoadType() == WCPConstants.CONTROL.ADD_CONNECTION) {
                        connPool.createConnection(packet.getHeader("redirectip"));
                        logger.info("ARBINFO--> ADDCONN poolName=" + poolName + " rediectIp=" + packet.getHeader("redirectip") + " currentIp=" + remoteIp + " sid=" + sid);
                    }else if(packet.getPayLoadType() == WCPConstants.CONTROL.PAUSE){
                    	isPaused = true;
                    	logger.info("ARBINFO--> Connection is paused. poolName=" + poolName + " rediectIp=" + packet.getHeader("redirectip") + " currentIp=" + remoteIp + " sid=" + sid);
                    } else if (packet.getPayLoadType() == WCPConstants.CONTROL.RESUME) {
                        resumeDataStream();
                    } else if (packet.getPayLoadType() == WCPConstants.CONTROL.START) {
                        startDataStream();
                    }
                    WCPStats.addWCPClientData(prd, apiName, poolName, remoteIp, "control", "msg_received");
                    sendAck(packet.getPacketId(), 5);
                    break;
                case 8:
                	WCPStats.addWCPClientData(prd, apiName, poolName, remoteIp, "response", "msg_received");
                    // The reqid header holds the composite id that poll built when the request was
                    // sent.
                    String id = packet.getHeaderAsTable().get("reqid");
                    connPool.receiveResponse(id, packet);
                    sendAck(packet.getPacketId(), 8);
                    break;
                case 14:
                	WCPStats.addWCPClientData(prd, apiName, poolName, remoteIp, "cb-request", "msg_received");
                    WCPSessionManager.handleWCPCBRequest(poolName, prd, remoteIp, packet.getHeaderAsTable(), sid, packet.getPayLoadData());
                    sendAck(packet.getPacketId(), 14);
                    break;
                // Unknown types go to the catch below, where they are logged and counted, and get
                // no ack.
                default:
                    throw new Exception("Invalid PacketType = " + packetType);
            }

        } catch (Exception ex) {
            WCPStats.addWCPErrorStats("WCPBIOCLientConn.onMessage", apiName, prd, poolName,  ex.getMessage());
            logger.log(Level.SEVERE, "WCPERR--> [" + this.poolName + "][" + this.remoteIp + "][" + this.sid + "]", ex);
        }
    }

    /**
     * Poll form DataQueue and send to Client
     * @param time poll delay time
     * @return byte[] data
     */
    public byte[] poll(long time) {
        WCPPacket packet = null;
        try {
            // This is a non-blocking take. Acks skip the pause, retry and manual-close checks
            // below.
            packet = ackQueue.poll();
            
            //Ack packets are sent first
            if (packet != null) {
                recentPacketSentTime = System.currentTimeMillis();
                int payLoadType = packet.getPayLoadType();
                switch (payLoadType) {
                    // These payload types are the packet types that onMessage acknowledges.
                    case 5:
                    case 3:
                    case 4:
                    case 8:
                    case 14:
                    	WCPStats.addWCPClientData(prd, apiName, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(payLoadType), "ack_sent");
                        return packet.getCompletePacketData();
                    default:                    	
                    	WCPStats.addWCPErrorStats("WCPBIOCLientConn.poll", apiName, prd, poolName,  "INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT");
                        return null;
                }
            }
            // While paused, only acks are sent. Failed-packet retries and a pending manual close
            // wait until resume or start.
            if(isPaused){
            	return null;
            }
            // The flag is cleared here, so another failure must call storeFailedPacket again to
            // arm a further retry.
            if (retryFailedPacket && failedPacket != null) {
                byte data[] = failedPacket;
                retryFailedPacket = false;
                failedPacket = null;
                logger.info("[WCPBIOClientConn - Retrying FailedPacket][" + this.poolName + "][" + this.remoteIp + "][" + this.sid + "]");
                return data;
            }

            // Reaching this point means no retry is pending, so the failure count restarts for the
            // next failure.
            retryFailedPacketCount = 0;
            // The socket is closed here rather than in close(). Acks queued before this point have
            // still been sent.
            if (manualClose) {
                websocket.close();
                return null;
            }

            //Alternate between the callback response queue and the data queue
            if (dataQueue.isEmpty() || rr_index.get() % 2 == 0) {
                packet = cbResponseQueue.poll();
            }

            //detect connection idle if arb close, stop the thread
            if (isRedirectEnabled && (cbResponseQueue.size() == 0) && (ackQueue.size() == 0)) {
                //connection is about to close;
                Thread.sleep(2000);
            }
            
            // isPolling marks the only window in which interruptWriteThread interrupts the blocked
            // wait.
            if (!isRedirectEnabled && packet == null) {
                isPolling = true;
                packet = dataQueue.poll(time, TimeUnit.MILLISECONDS);
                isPolling = false;
            }
            if (packet != null) {
                rr_index.getAndIncrement();
                long currTime = System.currentTimeMillis();
                // Only outgoing data packets take ids from the connection counter. Acks keep the
                // id of the packet they acknowledge.
                long pcktId = this.packetId.incrementAndGet();
                // x-bq-intime is the time the packet spent queued. The time header is the send
                // time.
                packet.addHeader("x-bq-intime", Long.toString(currTime - packet.getQueueInTime()));
                packet.setPacketId(pcktId);
                packet.setQTime(System.currentTimeMillis() - packet.getQueueInTime());
                recentPacketSentTime = System.currentTimeMillis();
                packet.addHeader("time", Long.toString(currTime));
                packet.setNetInTime(System.currentTimeMillis());
                int packetType = packet.getPacketType();
                switch (packetType) {
                    case 15:
                    case 1:
                    	WCPStats.addWCPClientData(prd, apiName, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packetType), "msg_sent");
                        break;
                    case 7:
                        String reqId = packet.getHeader("reqid");
                        reqId = this.poolName+"@"+this.remoteIp+"@"+this.sid+"@"+reqId; //poolName@REMOTEIP@SID@reqId
                        packet.addHeader("reqid", reqId);
                        connPool.setRemoteip(reqId, remoteIp);
                        WCPStats.addWCPClientData(prd, apiName, poolName, remoteIp, "request", "msg_sent");
                        break;
                    // The packet has already left its queue and is not requeued. It takes a packet
                    // id and an rr_index step but is never sent.
                    default:                    	
                    	WCPStats.addWCPErrorStats("WCPBIOCLientConn.Poll", apiName, prd, poolName,  "INVALID_PACKET_TYPE_SENT_FROM_CLIENT");
                        return null;
                }
                return packet.getCompletePacketData();
            } else if (packet == null) {                
                // A redirected link with nothing sent for 30 seconds is marked closed. The socket
                // itself closes on a later poll.
                if (isRedirectEnabled && (System.currentTimeMillis() - recentPacketSentTime) > 30000) {
                    //redirect is enabled and conn is inactive for 30sec
                    logger.info("HB--> ARB Close. queueSize=" + dataQueue.size() + " connectionCount=" + connPool.getConnectionCount() + " sid=" + sid);
                    reason = "ConnIdle";
                    close();
                }

                // Idle links past the configured limit are closed unless the pool reports this as
                // its last connection.
                if (System.currentTimeMillis() - recentPacketSentTime > WCPConfManager.getWCPMaxConnIdelTime()) {
                    if (!connPool.isLastConnection() && !connPool.isLastConnection()) {
                        logger.info("HB--> Idle Connection CLose. queueSize=" + dataQueue.size() + " connectionCount=" + connPool.getConnectionCount() + " sid=" + sid + " isARBClose=" + isRedirectEnabled);
                        reason = "ConnIdle";
                        close();
                    }
                }
            }

        } catch (InterruptedException ex) {
            //possible cases: Either connection needs to close or to send ack to client
        } catch (Exception ex) {
        	// An interrupt during the timed data-queue wait ends up in the catch above and returns
        	// null, so the next poll can send the waiting ack.
        	WCPStats.addWCPErrorStats("WCPBIOCLientConn.Poll", apiName, prd, poolName,  ex.getMessage());
            logger.log(Level.SEVERE, "WCPERR-- Error inside poll [" + this.poolName + "][" + this.remoteIp + "][" + this.sid + "]", ex);
        }
        return null;
    }

    /**
     * Called OnClose of Connection
     */
    @Override
    public void onClose() {
        try {
        	
            addConnStats("conn_onclose", reason);

            // The window starts at the first failure and is not moved by later failed reconnects.
            // Example: with a 60 s maximum, reconnects repeat about every 5 s until 60 s after the
            // first close, and then the connection is removed.
            if (retryTime == -1) {
                retryTime = System.currentTimeMillis();
            }

            if (websocket.isConnectException()) {
                connRefusedRetryAttempt.incrementAndGet();
            }

            // After three refusals on a pool that is not domain based, the IP is marked refused
            // and the connection is dropped without any retry.
            if (connRefusedRetryAttempt.get() >= 3 && !connPool.isDomainBased()) {
                //remove from connPool and add to refused IP list
                connPool.addConnRefusedIP(remoteIp);
                connPool.removeConnFromPool(remoteIp, sid);
            } else {
            	
                // A manual close never reconnects. Each reconnect waits 5 seconds first, and a
                // failing connect is swallowed here.
                if (!manualClose && System.currentTimeMillis() - retryTime < WCPConfManager.getWCPMaxRetryTime()) {
                    try {
                    	try { Thread.sleep(5000);} catch(Exception ex) {}
                        logger.info("[WCPBIOClientConn - Reconnecting][" + this.poolName + "][" + this.remoteIp + "][" + this.sid + "]");
                        WCPStats.addWCPConnReconnect(prd, apiName, poolName, remoteIp, sid);
                        connect();
                    } catch (Exception ex) {
                    }
                } else {
                    connPool.removeConnFromPool(remoteIp, sid);
                }
            }
            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WCPBIOClientConn - onClose poolName=" + getPoolName() + " ip=" + getRemoteIP(), ex);
        }
    }

    /**
     * Close connection manually
     * @throws Exception
     */
    @Override
    public void close() throws Exception {
        // Only the flag is set. poll closes the socket, and onClose then skips reconnecting.
        this.manualClose = true;
    }

    /**
     * Return PoolName
     * @return pool name
     */
    public String getPoolName() {
        return poolName;
    }

    /**
     * Retrieve ConnectionStatus
     * @return int connectionStatus
     */
    public int getConnectionStatus() {
        return websocket.getConnectionStaus();
    }

    /**
     * Check Connection is alive
     * @return boolean
     */
    @Override
    public boolean isAlive() {
        return websocket.isOpen();
    }

    /**
     * Sends Ack for the corresponding PacketType
     * @param packetId
     * @param packetType
     * @throws Exception
     */
    public void sendAck(long packetId, int packetType) throws Exception {
        // The ack queue is unbounded, so this put does not block.
        WCPPacket ackPacket = WCPPacketizer.getPacketFromData(packetId, 2, packetType);
        ackQueue.put(ackPacket);
    }

    /**
     * Storing FailedPacket for 3 attempts
     * @param data byte array
     * @param actual_size
     * @param ex
     */
    public void storeFailedPacket(byte[] data, long actual_size, Exception ex) {
        // Trace: the first send fails and the count becomes 1. Retries fail and raise it to 2 and
        // then 3. The next failure finds 3, so the packet is dropped and the counters clear, for
        // one send plus three retries in all.
        if (retryFailedPacketCount >= 3) {            
        	logger.info("[Exception][WCPBIOClientConn - WebSocketV13][Dropping FailedPacket][" + this.poolName + "][" + this.remoteIp + "][" + this.sid + "][" + ex.getMessage() +"]["+data.length+"]");
        	WCPStats.addWCPDataSizeStats(prd, apiName, poolName, remoteIp, "drop", actual_size);
            retryFailedPacket = false;
            failedPacket = null;
            retryFailedPacketCount = 0;
        } else {
            logger.info("[Exception][WCPBIOClientConn - WebSocketV13][Storing FailedPacket][" + this.poolName + "][" + this.remoteIp + "][" + this.sid + "][" + ex.getMessage() + "]");
            WCPStats.addWCPDataSizeStats(prd, apiName, poolName, remoteIp, "failure", actual_size);
            failedPacket = data;
            retryFailedPacket = true;
            retryFailedPacketCount++;
        }
    }

    /**
     * Punch WCPDataSize stats for the corresponding status
     * @param size
     * @param status
     */
    public void punchWCPDataSizeStats(long size, String status) {
        WCPStats.addWCPDataSizeStats(prd, apiName, poolName, remoteIp, status, size);
    }

    /**
     * Add data into cbResponseQueue
     * @param packet WCPPacket
     */
    public void addCBResponsePacket(WCPPacket packet) {
        // The callback queue is unbounded, so add never rejects a packet.
        cbResponseQueue.add(packet);
    }

    /**
     * Interrupt writeThread from WCPWebsocket
     */
    @Override
    public void interruptWriteThread() {
        // The interrupt is sent only while poll is blocked on the data queue, which lets a newly
        // queued ack go out without waiting for the poll timeout.
        if (isPolling) {
            websocket.interruptWriteThread();
        }
    }

    /**
     * Check ackQueue is empty or not
     * @return boolean
     */
    protected boolean isAckQueueEmpty() {
        return ackQueue.isEmpty();
    }
    
    /**
     *
     * @return boolean
     */
    protected boolean isPaused() {
    	return isPaused;
    }
   
    /**
     * Pause DataStream
     */
    protected void pauseDataStream() {
    	// Sets the same flag that a PAUSE control packet sets in onMessage.
    	isPaused = true;
    }
	
	/**
	 * Resume dataStream
	 */
	protected void resumeDataStream() {
		// Clears the pause, so poll goes back to retries, manual close and queued data.
		isPaused = false;
	}
	
	/**
	 * Start dataStream
	 */
	protected void startDataStream() {
		// Has the same effect as resumeDataStream: it clears the pause flag.
		isPaused = false;
	}
}
