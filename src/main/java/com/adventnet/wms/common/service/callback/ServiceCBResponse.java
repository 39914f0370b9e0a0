package com.adventnet.wms.common.service.callback;

/**
 * What a listener's handle answers for an event: a response code, "200" unless the listener sets
 * another, and optional data that goes back to the engine written out by HttpDataWraper.
 */
public class ServiceCBResponse {

	/**
	 * Kept as text; "200" stands until setResponseCode is called.
	 */
	private String responseCode = "200";
	private Object responseData;

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseData(Object responseData) {
		this.responseData = responseData;
	}

	public Object getResponseData() {
		return responseData;
	}
}
