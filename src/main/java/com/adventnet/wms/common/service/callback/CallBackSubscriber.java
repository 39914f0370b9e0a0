package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

/**
 * A listener as the callback engine knows it: where to send the events of its category and
 * listener name, and how many at once.
 */
public class CallBackSubscriber {

	/**
	 * Hashtable refuses null, so a null prd, IP, category, listener or apiName makes the
	 * constructor throw NullPointerException.
	 */
	private Hashtable<String, String> data = new Hashtable<String, String>();

	public CallBackSubscriber(String prd, String appServerIP, String category, String listener, int maxConnCBRequest, String apiName) {
		data.put("prd", prd);
		data.put("appserverip", appServerIP);
		data.put("category", category);
		data.put("listener", listener);
		data.put("maxconn", Integer.toString(maxConnCBRequest));
		data.put("apiname", apiName);
	}

	public String toString() {
		// Gives the table in HttpDataWraper's string form.
		return HttpDataWraper.getString(data);
	}
}
