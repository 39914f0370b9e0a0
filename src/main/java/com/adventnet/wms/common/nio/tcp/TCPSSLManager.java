/*
 * Keeps a static table of TLS client SSLContexts keyed by domain name, each initialised with a
 * TCPSSLTrustManager for that domain, plus a "default" entry. initializeClientManager fills the
 * table up front, and getSSLClientContext serves from it or builds and caches on demand. Contexts
 * asked for with either ignore flag are built fresh each time and never cached.
 */
package com.adventnet.wms.common.nio.tcp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TCPSSLManager {
	
	private static Hashtable<String,SSLContext> sslClientCntxMap = 
			new Hashtable<String,SSLContext>();
	
	/**
	 * Every element must be a String; a ClassCastException stops the loop and leaves the entries
	 * added before it. A repeated call replaces existing entries, and "default" is always put
	 * last.
	 */
	public static void initializeClientManager(ArrayList domains) throws Exception{
	
		Iterator itr = domains.iterator();
		while(itr.hasNext()){
			String domain = (String)itr.next(); 
			SSLContext sslClientCntx = SSLContext.getInstance("TLS");
			sslClientCntx.init(null, new TrustManager[] {new TCPSSLTrustManager(domain)},  null);
			sslClientCntxMap.put(domain,sslClientCntx);
		}
		String domain = "default";
		SSLContext sslClientCntx = SSLContext.getInstance("TLS");
		sslClientCntx.init(null, new TrustManager[] {new TCPSSLTrustManager(domain)},  null);
		sslClientCntxMap.put(domain,sslClientCntx);
	}
	
	public static SSLContext getSSLClientContext(String indomain) {
		return getSSLClientContext(indomain,false,false);
	}
	
	/**
	 * The cache is consulted and filled only when both flags are false, so a relaxed context never
	 * replaces a cached one. Any exception, such as a null indomain making Hashtable.get throw,
	 * returns the "default" context instead. That context is null if initializeClientManager has
	 * not run.
	 */
	public static SSLContext getSSLClientContext(String indomain,boolean ignorecertificatevalidation,boolean ignorechainverification) {
		try {
			if((!ignorecertificatevalidation && !ignorechainverification) && sslClientCntxMap.get(indomain) != null) {
				return sslClientCntxMap.get(indomain);
			}
			SSLContext sslClientCntx = SSLContext.getInstance("TLS");
			if(ignorecertificatevalidation || ignorechainverification) {
				TCPSSLTrustManager manager = new TCPSSLTrustManager(indomain);
				if(ignorecertificatevalidation) {
					manager.ignoreCertificateValidation();
				}
				if(ignorechainverification) {
					manager.ignoreChainVerification();
				}
				sslClientCntx.init(null, new TrustManager[] {manager},  null);
			} 
			else {
				sslClientCntx.init(null, new TrustManager[] {new TCPSSLTrustManager(indomain)},  null);
				sslClientCntxMap.put(indomain,sslClientCntx);
			}
			return sslClientCntx;
		}
		catch(Exception ex) {
		}
		return sslClientCntxMap.get("default");
	}
}
