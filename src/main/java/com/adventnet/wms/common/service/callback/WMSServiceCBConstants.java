/*
 * Holds the string names that tie the callback parts together: suffixes joined to an API name with
 * a dash to name its connection pool and context, the servlet paths for registering and sending
 * callbacks, and the fixed set of categories.
 */
package com.adventnet.wms.common.service.callback;

public class WMSServiceCBConstants {
	
	public static final String SERVICE_CB_POOL_NAME = "servicecb";
	public static final String SERVICE_CB_CONTEXT_NAME = "servicecbengine";
	public static final String REGISTER_SERVLET_URL = "scn/registerservicecb";
	public static final String SEND_REQUEST_TO_ALS_URL = "scn/sendcbtoals";
	public static final String SERVICE_CB_API_SERVLET_URL = "scn/sendservicecb";
	public static final String SEND_CB_RESPONSE_URL = "scn/callback";
	public static final String RKEY_DELIMITER = "-";
	
	public static enum Category {
		
		/**
		 * Each constant pairs the category text used in listener keys with the API name that
		 * selects the connection pool; for example PNS gives category Push Notification and pool
		 * PNSAPI-servicecb.
		 */
		WMS ("WMS","wmsapi"),PNS("Push Notification","PNSAPI"),RTCP("RTCP","rtcpapi"),DMS("DMS","dmsapi"),PREDMS("PREDMS","predmsapi"),ZVPTURN("ZVPTURN","zvpturnapi");
		
		private String category;
		private String apiName;
		
		private Category(String category, String apiName) {
			this.category = category;
			this.apiName = apiName;
		}
		
		public String getCategory() {
			return category;
		}
		
		public String getAPIName() {
			return apiName;
		}
	}

}
