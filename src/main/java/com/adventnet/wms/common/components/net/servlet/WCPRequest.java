/*
 * Holds one request's URI, headers, parameters, body and timing values, and converts it to and
 * from a flat string map through HttpDataWraper. getReqAsData writes the keys uri,
 * timeoutinmillis, reqorigintimeinmillis, expirytimeinmillis, header, param and data, and the
 * Hashtable constructor reads the same keys back; rkey, reqId, remoteIp and time are not carried
 * across. Expiry is derived from origin time plus timeout, so the order of setter calls changes
 * the stored expiry.
 */
package com.adventnet.wms.common.components.net.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.WCPConfManager;
import com.adventnet.wms.common.components.net.util.WCPUtil;

import java.util.Hashtable;

public class WCPRequest {
    
    private String uri = "";
    private String reqId = "-1";
    private String rkey = null;
    private long time = 0l;
    private long originTime = -1;
    private long expiryTimeInMillis =-1;
    /**
     * Set from the configured request timeout when the object is built; WCPFuture.get with no
     * arguments waits this long.
     */
    private long timeOutInMillis = WCPConfManager.getWCPRequestTimeOut();
    private String data = null;
    private Hashtable<String, String> header = null;
    private Hashtable<String, String> params = null;
    private String remoteIp = "null";
    
    
    /**
     * Constructor of WCPRequest
     * @param uri valid uri string
     */
    public WCPRequest(String uri) {
        this.uri = uri;
        // Only this constructor defaults data to an empty string; the four-argument one keeps a
        // null data, which getReqAsData then leaves out.
        this.data = "";
        this.header = new Hashtable<String, String>();
        this.params = new Hashtable<String, String>();
    }  
    
    public WCPRequest(String uri, Hashtable<String, String> header, Hashtable<String, String> param, String data) {
        this.uri = uri;
        this.header = header;
        this.params = param;
        this.data = data;
        // Null header or parameter tables are replaced with empty ones, so addHeader, addParam,
        // getHeader and getParam can use them directly.
        if(header == null) {
            this.header = new Hashtable<String, String>();
        }
        if(param == null) {
            this.params = new Hashtable<String, String>();
        }
    }
    
   
    public WCPRequest(Hashtable<String, String> ht)
    {
	 uri = ht.get("uri");
	 header = (ht.get("header") != null)?((Hashtable)HttpDataWraper.getObject(ht.get("header"))):new Hashtable<String,String>();
	 params = (ht.get("param") != null)?((Hashtable)HttpDataWraper.getObject(ht.get("param"))):new Hashtable<String,String>();
	 data = ht.get("data");
         // setOriginTime derives expiry from the timeout field as it stands at this point, before
         // the timeout line below runs; the explicit expiry set two lines later then overwrites
         // that derived value.
         this.setOriginTime(WCPUtil.parseLong(ht.get("reqorigintimeinmillis"),System.currentTimeMillis()));
         this.setTimeOutInMillis(WCPUtil.parseLong(ht.get("timeoutinmillis"), WCPConfManager.getWCPRequestTimeOut()));
         this.setExpiryTimeInMillis(WCPUtil.parseLong(ht.get("expirytimeinmillis"), WCPConfManager.getWCPRequestTimeOut()+System.currentTimeMillis()));
    }
    
    private void setTimeOutInMillis(long timeInMillis) {
        this.timeOutInMillis = timeInMillis;
    }
    
    /**
     * To add header to WCPRequest
     * @param key valid key
     * @param value valid value for respective key
     */
    public void addHeader(String key, String value) {
        this.header.put(key, value);
    }
    
    /**
     * To add params to WCPRequest
     * @param key valid key
     * @param value valid value for respective key
     */
    public void addParam(String key, String value) {
        this.params.put(key, value);
    }
    
    /**
     * To set uri to WCPRequest
     * @param uri valid uri string
     */
    public void setURI(String uri) {
        this.uri = uri;
    }
    
    public void setRKey(String rkey) {
        this.rkey = rkey;
    }
    
    /**
     * To set data to WCPRequest it is used for post and put request
     * @param data valid data
     */
    public void setData(String data) {
        this.data = data;
    }
    
    public void setReqId(String reqId) {
        this.reqId = reqId;
    }
    
    public void setRemoteIp(String ip) {
        this.remoteIp = ip;
    }
    
    public void setTime(long time) {
        this.time = time;
    }
    /**
     * Example: origin 10000 with a 30000 ms timeout gives expiry 40000. Changing the timeout
     * afterwards does not update the expiry.
     */
    public void setOriginTime(long time) {
        this.originTime = time;
        this.setExpiryTimeInMillis(this.originTime+this.timeOutInMillis);
    }
    public String getData() {
        return data;
    }
    
    public Hashtable<String, String> getHeaders() {
        return this.header;
    }
    
    public Hashtable<String, String> getParameters() {
        return params;
    }
    
    public String getURI()
    {
        return uri;
    }
    public String getRKey() {
        return rkey;
    }
    public String getReqId()
    {
        return reqId;
    }
    
    public String getParam(String key)
    {
        return params.get(key);
    }
    public String getHeader(String key)
    {
        return header.get(key);
    }
    
    public String getRemoteIp()
    {
        return remoteIp;
    }
    public long getTime()
    {
        return time;
    }
	
    public String getReqAsData() {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("uri", this.uri);
        ht.put("timeoutinmillis",Long.toString(this.timeOutInMillis));
        ht.put("reqorigintimeinmillis",Long.toString(this.getOriginTime()));
        ht.put("expirytimeinmillis",Long.toString(this.getExpiryTime()));
        if(header != null)
        {
            ht.put("header",HttpDataWraper.getString(header));
        }
        if(params != null)
        {
            ht.put("param",HttpDataWraper.getString(params));
        }
        if(data != null)
        {
            ht.put("data",data);
        }
        return HttpDataWraper.getString(ht);
    }
    public long getOriginTime()
    {
        return this.originTime;	
    }
    
    public void setTimeOut(int timeInSeconds) {
        // The multiplication is done in int before widening to long, so inputs above 2147483
        // seconds overflow.
        this.timeOutInMillis = timeInSeconds*1000;
    }
    
    public long getTimeOutInMillis()
    {
        return timeOutInMillis;
    }
    
    public void setExpiryTimeInMillis(long timeInMillis){
	this.expiryTimeInMillis = timeInMillis;
    }
    
    public long getExpiryTime(){
        // -1 means not yet set: the first call fixes expiry at now plus the current timeout, and
        // later calls return that same value.
        if (this.expiryTimeInMillis == -1) {
            this.expiryTimeInMillis = System.currentTimeMillis() + this.timeOutInMillis;
        }
	return this.expiryTimeInMillis;
    }
    
}
