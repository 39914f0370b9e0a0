package com.adventnet.wms.common.nio;

import com.adventnet.wms.common.CommonUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * 
 * Class for initializing and creating ssl contexts for clients
 *
 */
public class SSLManager 
{
	/**
	 * Keys are either a plain domain, "default", or domain_provider_setup for contexts built from
	 * a key store.
	 */
	private static Hashtable<String, SSLContext> sslClientCntxMap = new Hashtable();
	private static ArrayList ignoreSSLVerDomains = new ArrayList();
	private static ArrayList sslVersionIgnoreList = new ArrayList();

	/**
	 * Method to initialize trustmanager for clients. This will be used to load default certificates from java/lib/security/cacerts 
	 * @throws Exception
	 */
	public static void initializeClientManager() throws Exception
	{
		ArrayList domains = getExternalDomains();
		Iterator itr = domains.iterator();
		while(itr.hasNext()) {
			String domain = (String) itr.next();
			// The session cache size of 1 keeps at most one cached client session per context.
			SSLContext sslClientCntx = SSLContext.getInstance("TLS");
			sslClientCntx.init(null, new TrustManager[] {new SSLTrustManager(domain)},null);
			sslClientCntx.getClientSessionContext().setSessionCacheSize(1);
			sslClientCntxMap.put(domain, sslClientCntx);
		}
		String domain = "default";
		SSLContext sslClientCntx = SSLContext.getInstance("TLS");
		sslClientCntx.init(null, new TrustManager[] {new SSLTrustManager(domain)},null);
		sslClientCntx.getClientSessionContext().setSessionCacheSize(1);
		// A domain literally named "default" in the valid list takes that entry, so the fallback
		// context is not put in.
		if(!sslClientCntxMap.containsKey(domain))
			sslClientCntxMap.put(domain, sslClientCntx);
	}
	
	public static void addToIgnoreSSLVerDomainList(ArrayList domainList) {
		if(domainList != null  && domainList.size() > 0 ) {
			// Unlike the single domain overload, this one adds entries without checking for
			// duplicates.
			ignoreSSLVerDomains.addAll(domainList);
		}
	}
	
	public static void addToIgnoreSSLVerDomainList(String domain) {
		if(domain != null && !ignoreSSLVerDomains.contains(domain)) {
			ignoreSSLVerDomains.add(domain);
		}
	}
	
	/**
	 * Method to add SSL Version Ignored Domains list.
	 * @param sslverignoreList
	 */
	public static void addSSLVersionIgnoreList(ArrayList sslverignoreList) {
		if(sslverignoreList != null  && sslverignoreList.size() > 0 ) {
			sslVersionIgnoreList.addAll(sslverignoreList);
		}
	}
			
	/**
	 * Method to initialize trustmanager for clients. This will be used to load custom certificates
	 * @param keystorefile Key Store file [ JKS file ]
	 * @param keystoretype Key Store type for example "JKS"
	 * @param password password for key store
     * @throws Exception
	 */
	public static void initializeClientManager(String provider,String setup,String domain,String keystorefile,String keystoretype,String password) throws Exception
	{
		// The stream opened here is closed once the key store is loaded.
		try(InputStream keystorestream = new FileInputStream(keystorefile)) {
			initializeClientManager(provider, setup, domain, keystorestream, keystoretype, password);
		}
	}
	
	/**
	 * Method to initialize trustmanager for clients. This will be used to load custom certificates
	 * @param keystorestream Key Store file [ JKS file ] as inputstream
	 * @param keystoretype Key Store type for example "JKS"
	 * @param password password for key store
     * @throws Exception
	 */
	public static void initializeClientManager(String provider,String setup,String domain,InputStream keystorestream,String keystoretype,String password) throws Exception
	{		
		KeyStore keyStore = KeyStore.getInstance(keystoretype);
		keyStore.load(keystorestream, password.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("sunx509");
		kmf.init(keyStore, password.toCharArray());

		SSLContext sslClientCntx = SSLContext.getInstance("TLS");
		sslClientCntx.init(kmf.getKeyManagers(), new TrustManager[] {new SSLTrustManager(domain)},null);
		// This entry is stored under the combined key only, so getSSLClientContext(domain) will
		// not find it unless the caller passes the same combined string.
		sslClientCntxMap.put(domain+"_"+provider+"_"+setup, sslClientCntx);
	}
	
	/**
	 * 
	 * @param indomain 
	 * @return SSLContext corresponding to the given domain
	 */
	public static SSLContext getSSLClientContext(String indomain)
	{   	
		// An unknown or null domain falls back to the "default" context, which is null before
		// initializeClientManager() has run.
		if(sslClientCntxMap.get(indomain)!=null)
			return sslClientCntxMap.get(indomain);
		return sslClientCntxMap.get("default");
	}
	
	public static void setJREHome(String path)
	{
		System.setProperty("jre.home", path);
	}
	
	private static ArrayList validdomains = new ArrayList();
	
	public static void setValidDomains(String domains)
	{
	    // This replaces the whole list, so it must run before initializeClientManager() for those
	    // domains to get contexts.
	    validdomains = CommonUtil.getList(domains);
	}
	
	public static ArrayList getExternalDomains()
	{
		return validdomains;
	}
	
	public static boolean ignoreSSLVersion(String host) {
		if (ignoreSSLVerDomains.contains(host)) {
			return true;
		}
		return false;
	}
	
	public static ArrayList getSSLVersionIgnoreList() {
		return sslVersionIgnoreList;
	}
}
