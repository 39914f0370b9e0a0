/*
 * Carries one callback event as two string tables, header for routing and control fields and data
 * for the payload and reply fields, plus a creation time. The four-argument constructor derives
 * the routing keys, and wrap and the Hashtable constructor convert the event to and from a plain
 * table of header, data and ctime. Because Hashtable rejects null keys and values, each setter and
 * constructor argument must be non-null or a NullPointerException is thrown.
 */
package com.adventnet.wms.common.service.callback;

import java.io.Serializable;
import java.util.Hashtable;

public class WMSServiceCBEvent implements Serializable {
	
	private Hashtable<String, String> header = new Hashtable<String, String>();
	private Hashtable<String, String> data = new Hashtable<String, String>();
	private long ctime = -1;
	public static final String RKEY_DELIMITER = "-";
	
	/**
	 * Builds three derived keys: with apiName wmsapi, prd p1, category WMS and listener chat,
	 * engine is WMS.chat (the key ServiceCBManager.add looks up), scnrkey is wmsapi-p1-WMS-chat
	 * and wcpapiname is wmsapi-p1. Responses start disabled.
	 */
	public WMSServiceCBEvent(String apiName, String prd, String category, String listener) {
		header.put("prd",prd);
		header.put("category",category);
		header.put("listener",listener);
		header.put("apiname",apiName);
		StringBuffer engineBuffer = new StringBuffer();
		engineBuffer.append(category).append(".").append(listener);
		header.put("engine",engineBuffer.toString());
		StringBuffer rkeyBuffer = new StringBuffer();
		rkeyBuffer.append(apiName).append(RKEY_DELIMITER).append(prd).append(RKEY_DELIMITER).append(category).append(RKEY_DELIMITER).append(listener);
		header.put("scnrkey",rkeyBuffer.toString());
		StringBuffer apinameBuffer = new StringBuffer();
		apinameBuffer.append(apiName).append(RKEY_DELIMITER).append(prd);
		header.put("wcpapiname",apinameBuffer.toString());
		header.put("response","false");
		ctime = System.currentTimeMillis();
	}

	/**
	 * Uses the header and data tables from the map as they are, without copying; a missing entry
	 * leaves that field null. ctime must be a Long when present, since the cast unboxes it;
	 * without it the event is stamped now.
	 */
	public WMSServiceCBEvent(Hashtable event) {
		this.header = (Hashtable)event.get("header");
		this.data = (Hashtable)event.get("data");
		if(event.containsKey("ctime")) {
		this.ctime = (long)event.get("ctime");
		}
		else {
			this.ctime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Changing prd, category or listener leaves engine, scnrkey and wcpapiname as first built.
	 */
	public void setPrd(String prd) {
		header.put("prd", prd);
	}
	public String getPrd() {
		return header.get("prd");
	}

	public void setCategory(String category) {
		header.put("category", category);
	}
	public String getCategory() {
		return header.get("category");
	}

	public void setListener(String listener) {
		header.put("listener", listener);
	}
	public String getListener() {
		return header.get("listener");
	}

	public String getEngine() {
		return header.get("engine");
	}
	
	public void setALSNfid(String nfid) {
		header.put("alsnfid", nfid);
	}
	public String getALSNfid() {
		return header.get("alsnfid");
	}

	public void setNfid(String nfid) {
		header.put("nfid", nfid);
	}
	public String getNfid() {
		return header.get("nfid");
	}

	public void setAppServerIp(String appServerIP) {
		header.put("appserverip",appServerIP);
	}
	public String getAppServerIp() {
		return header.get("appserverip");
	}
	
	public void setOpr(String opr) {
		header.put("opr",opr);
	}
	
	public String getOpr() {
		return header.get("opr");
	}
	
	public String getSCNRkey() {
		return header.get("scnrkey");
	}
	
	/**
	 * Returns the previous rkey, or null if none was set.
	 */
	public String setRkey(String rkey) {
		return header.put("rkey",rkey);
	}
	
	public String getRkey() {
		return header.get("rkey");
	}
	
	public String getAPIName() {
		return header.get("apiname");
	}
	
	public String getAPINameForWCP() {
		return header.get("wcpapiname");
	}
	
	public void setSourceIP(String ip) {
		header.put("sourceip",ip);
	}
	
	public String getSourceIP(){
		return header.get("sourceip");
	}
	
	public void setSourceCluster(String cluster) {
		header.put("cluster",cluster);
	}
	
	public String getSourceCluster() {
		return header.get("cluster");
	}
	
	public void enableResponse() {
		header.put("response","true");
	}
	
	/**
	 * Returns the text true or false rather than a boolean; an event rebuilt from a header lacking
	 * this entry returns null.
	 */
	public String isResponseEnabled() {
		return header.get("response");
	}
	
	public void setExpiryTime(long timeInSecs) {
		header.put("expirytime",Long.toString(timeInSecs));
	}
	
	/**
	 * Defaults to 30 when unset; a non-numeric stored value makes parseLong throw
	 * NumberFormatException.
	 */
	public long getExpiryTime() {
		if(header.containsKey("expirytime")) {
			return Long.parseLong(header.get("expirytime"));
		}
		else {
			return 30;
		}
	}
	
	public void setDispatchTime(long time) {
		header.put("dispatchtime",Long.toString(time));
	}
	
	/**
	 * Defaults to 0 when no dispatch time was set.
	 */
	public long getDispatchTime() {
		if(header.containsKey("dispatchtime")) {
			return Long.parseLong(header.get("dispatchtime"));
		}
		else {
			return 0;
		}
	}
	
	public void setResponseData(String responseData){
		data.put("response_data",responseData);
	}
	
	public String getResponseData() {
		return data.get("response_data");
	}
	
	public void setResponseCode(String responseCode) {
		data.put("response_code",responseCode);
	}
	
	public String getResponseCode() {
		return data.get("response_code");
	}
	
	public void putData(String key, String value) {
		data.put(key, value);
	}
	
	public void setRetryCount(String retryCount) {
		header.put("retrycount", retryCount);
	}
	
	public String getRetryCount() {
		return header.get("retrycount");
	}
	
	/**
	 * Returns the live table, so changes made through it show up in the event.
	 */
	public Hashtable<String, String> getDataAsTable() {
		return data;
	}
	
	public String getData(String key) {
		return data.get(key);
	}
	
	/**
	 * Puts the event's own tables into the result, not copies; ctime is boxed to a Long, which the
	 * Hashtable constructor unboxes.
	 */
	public Hashtable<String, Object> wrap() {
		
		Hashtable<String, Object> event = new Hashtable<>();
		event.put("header", header);
		event.put("data", data);
		event.put("ctime", ctime);
		return event;
	}

}
