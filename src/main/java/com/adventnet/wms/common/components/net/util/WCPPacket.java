package com.adventnet.wms.common.components.net.util;

import java.util.Hashtable;

/**
 * One WCP packet: its id, type (1 data, 2 ack, 3 meta, 4 notify, 5 control, 7 request,
 * 8 response, 14 cb-request, 15 cb-response), flags, net-in time, header, payload type and
 * payload. WCPPacketizer builds packets and gives their wire form.
 */
public class WCPPacket {

    /**
     * Not final: setPacketId can renumber a packet after it is built.
     */
    private long packetId;
    private final int packetType;
    private final long flag;
    private final Hashtable<String, String> header;
    private final int payLoadType;
    private final byte[] payLoadData;
    private final long queueInTime = System.currentTimeMillis();
    /**
     * -1 until setQTime is called.
     */
    private long qTime = -1;
    private long netInTime = -1;

    WCPPacket(long packetId, int packetType, long flag, Hashtable<String, String> header, int payLoadType, byte[] payLoadData) {
        this.packetId = packetId;
        this.packetType = packetType;
        this.flag = flag;
        // The caller's header is copied, so later changes to it do not reach the packet. A null
        // header becomes empty and a null payload becomes zero bytes, so toBytes never meets null.
        this.header = header != null ? new Hashtable<String, String>(header) : new Hashtable<String, String>();
        this.payLoadType = payLoadType;
        this.payLoadData = payLoadData != null ? payLoadData : new byte[0];
    }

    public void addHeader(String key, String value) {
        header.put(key, value);
    }

    public String getHeader(String key) {
        return header.get(key);
    }

    /**
     * The packet's own header table, not a copy.
     */
    public Hashtable<String, String> getHeaderAsTable() {
        return header;
    }

    public long getPacketId() {
        return packetId;
    }

    public void setPacketId(long packetId) {
        this.packetId = packetId;
    }

    public int getPacketType() {
        return packetType;
    }

    long getFlag() {
        return flag;
    }

    public int getPayLoadType() {
        return payLoadType;
    }

    public byte[] getPayLoadData() {
        return payLoadData;
    }

    /**
     * When the packet was made, which for data and requests is when it went into the pool's queue.
     */
    public long getQueueInTime() {
        return queueInTime;
    }

    /**
     * How long the packet waited in the queue before a connection took it.
     */
    public void setQTime(long qTime) {
        this.qTime = qTime;
    }

    /**
     * When the packet went out on the network; -1 until it is sent. An ack carries the net-in time
     * of the packet it acknowledges, which gives the round trip.
     */
    public long getNetInTime() {
        return netInTime;
    }

    public void setNetInTime(long netInTime) {
        this.netInTime = netInTime;
    }

    /**
     * The packet in its wire form.
     */
    public byte[] getCompletePacketData() {
        // Built anew on each call, so header entries added since the last call are included.
        return WCPPacketizer.toBytes(this);
    }
}
