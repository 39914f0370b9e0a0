package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.WmsService;

/**
 * This class should be extended and provide a implementation to process the requests asynchronously.
 * 
 * A WMS Service or A WMS API can have a Listener object that handles a certain category of the events that comes from
 * an external WMS API or Engine. 
 * 
 */
public abstract class AbsServiceCBListener  {

	/**
	 * Product code the listener is registered under; it goes into every subscriber record and into
	 * the connection pool that is created for its API.
	 */
	private String prd;
	private String category;
	private String apiName;
	private String listener;
	/**
	 * Core threads of this listener's executor. It only takes effect if it is set before
	 * registration, because the pool is built once from this value.
	 */
	private int corePool = 1;
	/**
	 * Upper bound on threads, and also the maximum pool size of the executor. Since that
	 * executor's queue is unbounded, the pool never grows beyond the core size.
	 */
	private int maxConnCBRequest;
	/**
	 * Stays 0 until the first event is handled, so a listener that has never been used always
	 * counts as stale and is renewed every cycle.
	 */
	private long lastProcessedTime;
	/**
	 * Set when a registration succeeds or a renewal is sent. While it stays 0, a listener's
	 * mandatory re-registration is always due.
	 */
	private long lastRegisteredTime;

	/**
	 * @param category - A category that has to be registered. A category typically represents certain group of events that this listener will be handling. 
	 * 
	 * @param listener - category.listener - A constant string that uniquely identifies a listener. 
	 * 
	 * @param maxConnection - How many maximum parallel requests can be made against the listener.
	 */
	@Deprecated
	public AbsServiceCBListener(String prd, WMSServiceCBConstants.Category category, String listener, int maxConnection) {
		this.prd = prd;
		this.apiName = category.getAPIName();
		this.category = category.getCategory();
		this.listener = listener;
		this.maxConnCBRequest = maxConnection;
	}

	/**
	 * 	
	 * @param category - A category that has to be registered. A category typically represents certain group of events that this listener will be handling. 
	 * 
	 * @param listener - category.listener - A constant string that uniquely identifies a listener. 
	 * 
	 * @param maxConnection - How many maximum parallel requests can be made against the listener.
	 */
	public AbsServiceCBListener(WmsService service, WMSServiceCBConstants.Category category, String listener, int maxConnection) {

		this.prd = service.getPrd();
		this.apiName = category.getAPIName();
		this.category = category.getCategory();
		this.listener = listener;
		this.maxConnCBRequest = maxConnection;
	}


	/**
	 * 
	 * Implement this method to process the registered event.
	 * 
	 * @param event - The event that has to processed
	 * 
	 * @param response - If the event.isResponseEnabled() is true, then this object is used to return response. 
	 * 
	 */
	public abstract void handle(WMSServiceCBEvent event, ServiceCBResponse response);
	
	public void setCorePoolSize(int size) {
		corePool = size;
	}
	
	public String getPrd() {
		return prd;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getAPIName() {
		return apiName;
	}
	
	public String getListener() {
		return listener;
	}
	
	public int getCorePoolSize() {
		return corePool;
	}
	
	public int getMaxConnCBRequest() {
		return maxConnCBRequest;
	}

	/**
	 * Called after every handled event, including failed ones. This is what stops auto-renewal
	 * from re-registering a busy listener.
	 */
	public void updateLastProcessedTime() {
		lastProcessedTime = System.currentTimeMillis();
	}
	
	public long getLastProcessedTime() {
		return lastProcessedTime;
	}
	
	public void updateLastRegisteredTime() {
		lastRegisteredTime = System.currentTimeMillis();
	}
	
	public long getLastRegisteredTime() {
		return lastRegisteredTime;
	}
}
