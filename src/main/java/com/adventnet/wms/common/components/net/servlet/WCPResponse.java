package com.adventnet.wms.common.components.net.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.connection.WCPBIOClientConn;
import com.adventnet.wms.common.components.net.util.WCPConstants;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPPacketizer;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The answer to a request: a response code, data, and the time the request took. On the wire it
 * is the payload {"code": ..., "data": ...}. A response that a servlet fills for a cb-request goes
 * back through sendResponse as a cb-response on the connection that brought the request.
 */
public class WCPResponse {

    private String responseCode;
    private String responseData;
    /**
     * Stays -1 until a time is set.
     */
    private long responseTime = -1;
    private WCPBIOClientConn conn = null;
    private String reqId = null;

    /**
     * A response as read from a response packet's payload.
     */
    public WCPResponse(Hashtable<String, String> ht) {
        // A payload without "code" or "data" leaves that field null.
        this.responseCode = ht.get("code");
        this.responseData = ht.get("data");
    }

    /**
     * The response to the cb-request reqId that came in on conn; 200 until set otherwise.
     */
    public WCPResponse(WCPBIOClientConn conn, String reqId) {
        this.conn = conn;
        this.reqId = reqId;
        this.responseCode = WCPConstants.SUCCESS_RESPONSE_CODE;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    /**
     * Milliseconds from sending the request to its answer.
     */
    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    /**
     * Queues this response as a cb-response (packet type 15, header reqid of the cb-request) on
     * the connection that brought the cb-request.
     *
     * @throws Exception if this is not the response to a cb-request
     */
    public void sendResponse() throws Exception {
        // A response read from a packet has no connection and cannot be sent.
        if (conn == null) {
            throw new Exception("Not a response to a cb-request");
        }
        Hashtable<String, String> payLoad = new Hashtable<String, String>();
        // Hashtable refuses null values, so a null responseCode or reqId throws here.
        payLoad.put("code", responseCode);
        // A response without data is sent with the code alone.
        if (responseData != null) {
            payLoad.put("data", responseData);
        }
        Hashtable<String, String> header = new Hashtable<String, String>();
        header.put("reqid", reqId);
        WCPPacket packet = WCPPacketizer.getPacketFromData(-1L, 15, WCPConstants.WCP_FLAG_EMPTY, header, WCPConstants.WCP_DEFAULT_PAYLOAD_TYPE, HttpDataWraper.getString(payLoad).getBytes(StandardCharsets.UTF_8));
        conn.addCBResponsePacket(packet);
        // Wakes the write thread so the response goes out without waiting for its poll to time
        // out.
        conn.interruptWriteThread();
    }
}
