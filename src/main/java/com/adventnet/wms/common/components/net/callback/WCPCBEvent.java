package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.components.net.util.WCPPacket;

/**
 * A packet that came in on a pool's connection, for the pool's handlers: the pool it came to
 * (its source), the server it came from and the packet.
 */
public class WCPCBEvent {

    /**
     * Source names the pool the packet came to; the server is ip.
     */
    private final String source;
    private final String ip;
    private final WCPPacket packet;

    /**
     * Nothing is checked: null fields are stored as given.
     */
    public WCPCBEvent(String source, String ip, WCPPacket packet) {
        this.source = source;
        this.ip = ip;
        this.packet = packet;
    }

    public String getSource() {
        return source;
    }

    public String getIP() {
        return ip;
    }

    public WCPPacket getWCPPacket() {
        return packet;
    }
}
