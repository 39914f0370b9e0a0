/*
 * Routes callback events from an external callback engine to registered listeners and keeps those
 * listeners registered with the engine. registerListener first runs a one-time setup per API
 * (connection pool, incoming servlet, renewal thread, stats). It then sends a register request and
 * stores the listener, with its own thread pool, under the key category.listener. In read-only
 * mode it sends an unregister request instead and stores nothing. add takes an incoming event,
 * looks up that key from the event's engine header and queues a CBHandler, which runs the listener
 * and sends its reply; the static maps, serverIP and readOnlyMode are shared by all callers and by
 * the AutoRenewal thread.
 */
package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.util.WCPConstants;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceCBManager {

	private static Logger logger = Logger.getLogger(ServiceCBManager.class.getName());
	/**
	 * Local host address, set by initialise and sent in every subscriber record and stats row; it
	 * stays null until the first initialise has run.
	 */
	private static String serverIP;
	/**
	 * Overwritten by every registerListener call, so the last caller's mode applies to all later
	 * initialise runs.
	 */
	private static boolean readOnlyMode = false;
	private static AutoRenewal autorenwal;
	/**
	 * Renewal period and idle limit: 2*60*1000 = 120,000 ms, two minutes.
	 */
	private static final long THRESHOLD_INTERVAL = 2*60*1000;
	/**
	 * Longest gap between registrations for a listener that stays busy: 7,200,000 ms, two hours.
	 */
	private static final long MANDATORY_THRESHOLD_INTERVAL = 2*60*60*1000;

	/**
	 * The APIs whose read-write setup (servlet and renewal) is done, so that it is done once per API;
	 * an initialise in read-only mode leaves the API out.
	 */
	private static ConcurrentHashMap<String, String> apiMap = new ConcurrentHashMap<>();
	/**
	 * Listeners keyed by category.listener, the same string WMSServiceCBEvent builds as its engine
	 * header, which add looks up.
	 */
	private static ConcurrentHashMap<String, AbsServiceCBListener> listenerMap = new ConcurrentHashMap<>();
	/**
	 * One executor per listener key; add reads it whenever the key is in listenerMap.
	 */
	private static ConcurrentHashMap<String, ThreadPoolExecutor> tpeMap = new ConcurrentHashMap<>();

	/**
	 * Sets serverIP before anything else because the subscriber records and stats rows built
	 * afterwards carry it. The pool is named apiname-servicecb, for example wmsapi-servicecb, and
	 * every later request for this API is sent through that name. Any exception is logged and
	 * rethrown before apiMap is updated, so the next registerListener for the same API runs
	 * initialise again.
	 */
	private static void initialise(String prd, String apiname) throws Exception {
		try {
			serverIP= InetAddress.getLocalHost().getHostAddress();
			WCPAPIDispatcher.initialize();
			String adminurl = System.getProperty("scbn.adminurl");
			WCPAPIDispatcher.createWCPConnPool(apiname+"-"+WMSServiceCBConstants.SERVICE_CB_POOL_NAME,apiname+"-"+WMSServiceCBConstants.SERVICE_CB_CONTEXT_NAME,prd,apiname,adminurl,"Unknown");
			// In read-write mode each API that reaches here starts its own AutoRenewal thread, and
			// each such thread walks every listener in listenerMap, not only those of its API.
			if(!readOnlyMode) {
				Properties prop = new Properties();
				prop.setProperty("scn/sendservicecb","com.adventnet.wms.common.service.callback.servlet.ServiceCBServlet");
				WCPAPIDispatcher.loadServlets(prop);
				autorenwal = new AutoRenewal();
				autorenwal.start();
				initInfluxStatsConf();
				// Recorded last, so only a fully completed setup stops later calls from repeating
				// it.
				apiMap.put(apiname, prd);
			}
			else {
				logger.info("WMS Service CB -> Skipping initialization as machine is in RO mode");
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "WMS Service CB -> unable to initlize ServiceCBManager", e);
			throw e;
		}
	}

	/**
	 * Takes the mode from the app.readonly.mode system property; any value other than exactly
	 * "true" means read-write.
	 */
	public static void registerListener(String category, AbsServiceCBListener listener) throws Exception {
		boolean romode = System.getProperty("app.readonly.mode", "false").equals("true");
		registerListener(category, listener, romode);
	}

	/**
	 * Here category is the caller's string, not listener.getCategory(); the map key and the
	 * subscriber record both use it, so it must match the category in incoming events for add to
	 * find the listener.
	 */
	public static void registerListener(String category, AbsServiceCBListener listener, boolean romode) throws Exception {

		readOnlyMode = romode;
		// In read-only mode the API never enters apiMap, so every read-only call repeats
		// initialise, including the pool creation.
		if(!apiMap.containsKey(listener.getAPIName())) {
			initialise(listener.getPrd(), listener.getAPIName());
		}
		String prd = listener.getPrd();
		String listenerName = listener.getListener();
		int corePoolSize = listener.getCorePoolSize();
		int maxConnCBRequest = listener.getMaxConnCBRequest();

		// Read-only: the listener is unregistered from the engine and kept nowhere locally, so add
		// answers its events with 501. A dispatch failure is only logged.
		if(readOnlyMode) {

			logger.info("WMS Service CB -> Skipping listener registeration as machine is in RO mode api = "+listener.getAPIName()+" prd = "+listener.getPrd() +" Category = "+listener.getCategory()+" Listener = "+listener.getListener());

			CallBackSubscriber subscriber = new CallBackSubscriber(prd,serverIP,category, listenerName, maxConnCBRequest,listener.getAPIName());
			List<CallBackSubscriber> list = new ArrayList<CallBackSubscriber>();
			list.add(subscriber);

			WCPRequest req = new WCPRequest(WMSServiceCBConstants.REGISTER_SERVLET_URL);
			req.addParam("cbsubscriber", HttpDataWraper.getString(list));		
			req.addParam("opr", "unregister");
			
			WCPResponse response = null;
			try {
				WCPFuture future = WCPAPIDispatcher.sendRequest(listener.getAPIName()+"-"+WMSServiceCBConstants.SERVICE_CB_POOL_NAME, req, null);
				response = future.get();
			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"WMS Service CB -> Dispatch Error category - "+category+" "+ "listener - "+listenerName,e);
			}

			if(response != null) {
				logger.info("WMS Service CB -> listener unregistered category - "+category+" "+ "listener - "+listenerName+" response = " + response.getResponseData()+" response code = "+response.getResponseCode());
			}
			else {
				logger.info("WMS Service CB -> listener unregistered category - "+category+" "+ "listener - "+listenerName+" response is null");
			}
		}
		else {

			String name = category+"."+listenerName;
			// A second call with the same category and listener name does nothing, leaving the
			// first listener and its executor in place.
			if(!listenerMap.containsKey(name)) {

				CallBackSubscriber subscriber = new CallBackSubscriber(prd,serverIP,category, listenerName, maxConnCBRequest,listener.getAPIName());
				List<CallBackSubscriber> list = new ArrayList<CallBackSubscriber>();
				list.add(subscriber);

				WCPRequest req = new WCPRequest(WMSServiceCBConstants.REGISTER_SERVLET_URL);
				req.addParam("cbsubscriber", HttpDataWraper.getString(list));
				req.addParam("opr", "register");
				
				WCPResponse response = null;
				try {
					WCPFuture future = WCPAPIDispatcher.sendRequest(listener.getAPIName()+"-"+WMSServiceCBConstants.SERVICE_CB_POOL_NAME, req, null);
					// Blocks until the engine answers the register request; a failure is logged
					// and leaves response null.
					response = future.get();
				}
				catch (Exception e) {
					logger.log(Level.SEVERE,"WMS Service CB -> Dispatch Error category - "+category+" "+ "listener - "+listenerName,e);
				}

				BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
				// The queue is unbounded, so the pool never grows past corePoolSize threads
				// however many events wait. ThreadPoolExecutor throws IllegalArgumentException if
				// maxConnection is zero or below the core size, which is 1 unless setCorePoolSize
				// changed it; that exception leaves registerListener after the register request
				// was already sent.
				ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxConnCBRequest,30L,TimeUnit.SECONDS, queue);
				tpeMap.put(name, executor);
				// The listener is stored even when the register call failed or returned null;
				// auto-renewal retries the registration later. Its executor is stored first, since
				// add() takes the executor of any listener it finds.
				listenerMap.put(name, listener);

				if(response != null) {
					// Only a success code stamps lastRegisteredTime; otherwise it stays 0 and
					// AutoRenewal treats the mandatory renewal as due on its next pass.
					if(WCPConstants.SUCCESS_RESPONSE_CODE.equals(response.getResponseCode())) {
						listener.updateLastRegisteredTime();
					}
					logger.info("WMS Service CB -> New listener registered category - "+category+" "+ "listener - "+listenerName+" response = " + response.getResponseData()+" response code = "+response.getResponseCode());
				}
				else {
					logger.info("WMS Service CB -> New listener registered category - "+category+" "+ "listener - "+listenerName+" response is null");
				}
			}			
		}
	}
	
	/**
	 * Counts every incoming event in scn_api_in_stats, registered or not. A known listener's work
	 * goes to its executor and add returns without waiting, leaving the reply to CBHandler; an
	 * unknown key gets a 501 at once, counted in scn_api_out_stats with 0 execution time.
	 */
	public static void add(WMSServiceCBEvent event, WCPResponse response) {

		String name = event.getEngine();
		StatsDB.addData("scn_api_in_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), serverIP, 1);

		if(listenerMap.containsKey(name)) {
			tpeMap.get(name).execute(new CBHandler(event, listenerMap.get(name), response));
		}
		else {
			logger.info("WMS Service CB ->  listener not registered "+name);
			response.setResponseCode("501");
			try {
				response.sendResponse();
			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"WMS Service CB -> Unable to send response ",e);
			}
			StatsDB.addData("scn_api_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), response.getResponseCode(), serverIP,1, 0);
		}
	}

	/**
	 * Runs one event on a listener's executor and is the only place that sends the reply for a
	 * registered listener.
	 */
	private static class CBHandler implements Runnable {

		WMSServiceCBEvent event;
		AbsServiceCBListener listener;
		WCPResponse wcpResponse;

		public CBHandler(WMSServiceCBEvent event, AbsServiceCBListener listener, WCPResponse response) {
			this.event = event;
			this.listener = listener;
			wcpResponse = response;
		}

		@Override
		public void run() {

			// The listener fills this object; an exception from handle turns the reply code into
			// 500, keeping any data it had already set.
			ServiceCBResponse response = new ServiceCBResponse();
			long stime = System.currentTimeMillis();
			try {
				listener.handle(event, response);
			}catch(Exception e) {
				logger.log(Level.SEVERE,"WMS Service CB -> handle exception",e);
				response.setResponseCode("500");
			}
			// Elapsed milliseconds are measured around handle alone, before the reply is built or
			// sent.
			StatsDB.addData("scn_api_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), response.getResponseCode(), serverIP,1, (System.currentTimeMillis() - stime));
			// Stamped after every handled event, failed or not, which keeps AutoRenewal's
			// two-minute idle branch from firing for a busy listener.
			listener.updateLastProcessedTime();
			wcpResponse.setResponseCode(response.getResponseCode());
			// Response data is serialized with HttpDataWraper only when set; otherwise the reply
			// carries just the code.
			if(response.getResponseData()!=null) {
				wcpResponse.setResponseData(HttpDataWraper.getString(response.getResponseData()));
			}
			try {
				wcpResponse.sendResponse();
			}catch(Exception e) {
				logger.log(Level.SEVERE,"WMS Service CB -> Unable to send response ",e);
			}							
		}
	}

	// Periodically re-registers the listeners with the callback engine
	private static class AutoRenewal extends Thread {

		/**
		 * Wakes every two minutes; an interrupt only cuts the sleep short. A listener idle for
		 * over two minutes is renewed on each pass, and since lastProcessedTime starts at 0, one
		 * that has never handled an event is re-sent every pass. A busy listener is renewed only
		 * after more than two hours since lastRegisteredTime: one handling an event each minute
		 * and registered at time T is renewed on the first pass after T plus two hours.
		 */
		public void run() {
			while(true) {
				try{
					Thread.sleep(THRESHOLD_INTERVAL);
				}catch(InterruptedException ex) {
				}

				for(Map.Entry<String,AbsServiceCBListener> entry : listenerMap.entrySet()) {

					AbsServiceCBListener listener = entry.getValue();
					if((System.currentTimeMillis() - listener.getLastProcessedTime()) > THRESHOLD_INTERVAL) {

						String connectionPoolName = listener.getAPIName()+"-"+WMSServiceCBConstants.SERVICE_CB_POOL_NAME;
						// Recreates the API's pool when the dispatcher has no config for it; a
						// failure is logged and the send below is still tried.
						if(WCPAPIDispatcher.getConnPoolConfig(connectionPoolName)==null) {	
							String prd = listener.getPrd();
							String apiname = listener.getAPIName();
							String adminurl = System.getProperty("scbn.adminurl");
							try {
								WCPAPIDispatcher.createWCPConnPool(connectionPoolName,apiname+"-"+WMSServiceCBConstants.SERVICE_CB_CONTEXT_NAME,prd,apiname,adminurl,"Unknown");
							}catch(Exception ex) {
								logger.log(Level.SEVERE,"WMS Service CB -> unable to create wcp connection pool",ex);
							}					
						}

						CallBackSubscriber subscriber = new CallBackSubscriber(listener.getPrd(),serverIP, listener.getCategory(), listener.getListener(), listener.getMaxConnCBRequest(),listener.getAPIName());
						List<CallBackSubscriber> list = new ArrayList<CallBackSubscriber>();
						list.add(subscriber);

						WCPRequest req = new WCPRequest(WMSServiceCBConstants.REGISTER_SERVLET_URL);
						// This renewal request carries no opr parameter, unlike the register and
						// unregister requests.
						req.addParam("cbsubscriber",HttpDataWraper.getString(list));

						try{
							// The reply is not awaited; lastRegisteredTime is stamped once
							// sendRequest returns without throwing.
							WCPAPIDispatcher.sendRequest(listener.getAPIName()+"-"+WMSServiceCBConstants.SERVICE_CB_POOL_NAME, req, null);
							listener.updateLastRegisteredTime();
						}catch(Exception ex) {
							logger.log(Level.SEVERE,"WMS Service CB -> Dispatch Error ",ex);
						}						
					}
					else if((System.currentTimeMillis() - listener.getLastRegisteredTime()) > MANDATORY_THRESHOLD_INTERVAL) {

						String connectionPoolName = listener.getAPIName()+"-"+WMSServiceCBConstants.SERVICE_CB_POOL_NAME;
						// Same pool check, request and stamping as the idle branch above.
						if(WCPAPIDispatcher.getConnPoolConfig(connectionPoolName)==null) {	
							String prd = listener.getPrd();
							String apiname = listener.getAPIName();
							String adminurl = System.getProperty("scbn.adminurl");
							try {
								WCPAPIDispatcher.createWCPConnPool(connectionPoolName,apiname+"-"+WMSServiceCBConstants.SERVICE_CB_CONTEXT_NAME,prd,apiname,adminurl,"Unknown");
							}catch(Exception ex) {
								logger.log(Level.SEVERE,"WMS Service CB -> unable to create wcp connection pool",ex);
							}					
						}

						CallBackSubscriber subscriber = new CallBackSubscriber(listener.getPrd(),serverIP, listener.getCategory(), listener.getListener(), listener.getMaxConnCBRequest(),listener.getAPIName());
						List<CallBackSubscriber> list = new ArrayList<CallBackSubscriber>();
						list.add(subscriber);

						WCPRequest req = new WCPRequest(WMSServiceCBConstants.REGISTER_SERVLET_URL);
						req.addParam("cbsubscriber",HttpDataWraper.getString(list));

						try{
							WCPAPIDispatcher.sendRequest(listener.getAPIName()+"-"+WMSServiceCBConstants.SERVICE_CB_POOL_NAME, req, null);
							listener.updateLastRegisteredTime();
						}catch(Exception ex) {
							logger.log(Level.SEVERE,"WMS Service CB -> Dispatch Error ",ex);
						}	
					}
				}
			}
		}
	}

	/**
	 * Defines the two stats measurements written by add and CBHandler and starts StatsDB only when
	 * StatsConf accepts them. The groups line up with the addData arguments: api, prd, category,
	 * listener and, for scn_api_out_stats, response, then appserverip, then the count field, plus
	 * execution_time for the out stats.
	 */
	private static void initInfluxStatsConf() {
		Hashtable<String, String> statsDefs = new Hashtable<String, String>();
		statsDefs.put("scn_api_in_stats",
				"[[\"qos\""+","+"\"qos_scn\""+","+"\"\""+","+"\"scn_api_in_stats\""+","+false+","+""+","+""+","+""+","+""+","+true+"],"
						+"[\""+"api"+"\""+","+"\"prd\""+","+"\"category\""+","+"\"listener\""+","+"],"
						+"[\""+"appserverip"+"\"],"
						+"[\""+"count"+"\"]]");
		statsDefs.put("scn_api_out_stats",
				"[[\"qos\""+","+"\"qos_scn\""+","+"\"\""+","+"\"scn_api_out_stats\""+","+false+","+""+","+""+","+""+","+""+","+true+"],"
						+"[\""+"api"+"\""+","+"\"prd\""+","+"\"category\""+","+"\"listener\""+","+"\"response\""+"],"
						+"[\""+"appserverip"+"\"],"
						+"[\""+"count"+"\""+","+"\"execution_time\""+"]]");
		if(StatsConf.loadStatsKeyDef(statsDefs)) {
			StatsDB.initialize();
			logger.info("[SCN - Influx Stats Initialized!!]");
		}
	}	
}
