/*
 * Checks server certificate chains against one expected domain name in three stages: date validity
 * of every certificate, a hostname match on the first certificate, and chain linkage followed by
 * the platform X509 trust manager. The platform trust manager is built over the cacerts keystore
 * under the jre.home system property. Each failure surfaces as WMSSSLCertificateException, which
 * PacketAssembler.doHandshake looks for in an IOException's cause chain. The two ignore flags, set
 * after construction, skip either the whole check or only the chain stage.
 */
package com.adventnet.wms.common.nio.tcp;

import com.adventnet.wms.common.exception.WMSSSLCertificateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TCPSSLTrustManager implements X509TrustManager {
	private KeyStore trustStore;
	private X509TrustManager chainTrustManager;
	private String domain;
	private boolean ignorecertificatevalidation;
	private boolean ignorechainverification;
	
	/**
	 * If jre.home is unset the path starts with "null" and loading fails. In that case the factory
	 * is initialised with null, which makes TrustManagerFactory fall back to its default trust
	 * source. If the factory itself fails, chainTrustManager stays null and the chain stage
	 * rejects every chain.
	 */
	public TCPSSLTrustManager(String domain){
		this.domain = domain;
		
		InputStream in = null;
		boolean loaded = false;
		try {
			trustStore = KeyStore.getInstance("JKS");
			String jrehome = System.getProperty("jre.home");
			String password = "changeit";
			String path = jrehome + File.separator + "lib" + File.separator + "security"
				+ File.separator + "cacerts";
			in = new FileInputStream(path);
			trustStore.load(in, password.toCharArray());
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		try {
			chainTrustManager = createTrustManager(loaded ? trustStore : null);
		} catch (GeneralSecurityException gse) {
			gse.printStackTrace();
		}
	}
	
	/**
	 * Returns the first X509TrustManager the factory provides, or null if it has none.
	 */
	private static X509TrustManager createTrustManager(KeyStore ks) throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		return null;
	}
	

	public void ignoreCertificateValidation() {
		this.ignorecertificatevalidation = true;
	}
	
	public void ignoreChainVerification() {
		this.ignorechainverification = true;
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
	
	/**
	 * Extra names accepted for the certificate's CN. The setter stores the caller's list itself,
	 * so later changes to that list are seen here.
	 */
	private ArrayList extdomains = new ArrayList();
	
	public void setExternalDomains(ArrayList extdomains){
		this.extdomains = extdomains;
	}
	
	public void checkClientTrusted(X509Certificate[] x509Certs, String authType) throws WMSSSLCertificateException {
   		
	}
   
    public void checkServerTrusted(X509Certificate[] x509Certs, String authType) throws WMSSSLCertificateException {
    	try {
    		// With certificate validation ignored, every chain is accepted without any check,
    		// including the chain stage.
    		if(this.ignorecertificatevalidation) {
    			return;
    		}
    		String name=null;
    		int certLen=x509Certs.length;
    		Date d=new Date();
    		// Checks every certificate against the current time; a not-yet-valid certificate is
    		// also reported as expired.
    		for(int i=0;i<certLen;i++){
    			try {
    				x509Certs[i].checkValidity(d);
    			}
    			catch(Exception e) {
    				throw new WMSSSLCertificateException("Certificate Expired",e);
    			}
    		}
    	
   			// Takes the CN from the first certificate's subject DN string, up to the next comma.
   			// For example, "CN=*.example.com, O=X" gives "*.example.com"; the text is trimmed only
   			// when no comma follows.
   			String dname=x509Certs[0].getSubjectDN().getName();
   			int idx=dname.indexOf("CN=");
   			if(idx==-1)
   				idx=dname.indexOf("cn=");
   			if(idx==-1)
   				throw new WMSSSLCertificateException("Subject DN not present");
   			
   			String dtemp=dname.substring(idx+3);
   			if(dtemp.indexOf(",")!=-1) {
   				name=dtemp.substring(0,dtemp.indexOf(","));
   			}
   			else {
    			name=dtemp.substring(0).trim();
   			}
    	
   	
   			// For the "default" domain only the extdomains list can match. A match is an exact
   			// name, the name with "*." removed, or a wildcard whose base equals the entry minus
   			// its first label. For example, "*.example.com" matches both "example.com" and
   			// "app.example.com".
   			if(domain.equals("default")){
   				boolean valid = false;
   				if(extdomains.contains(name)){
    				valid=true;
   				}
   				else{
   					Iterator itr = extdomains.iterator();
    				while(itr.hasNext()){
     					String indomain = (String)itr.next();
     					if(name.equals(indomain) || (name.replace("*.","").equals(indomain))){
     						valid=true;
     					}
     					if(name.startsWith("*.")){
     						if(indomain.substring(indomain.indexOf(".")+1).equals(name.replace("*.",""))){
     							valid=true;
     						}
     					}
    				}
   				}
   				if(!valid) {
   					throw new WMSSSLCertificateException("Subject DN Mismatch");
    			}
   			}
   			else {
   				// For a named domain, the same three matching rules are tried against the CN
   				// first, then the subject alternative names, then extdomains.
   				boolean valid=false;
   				if(name.equals(domain) || (name.replace("*.","").equals(domain))){
   					valid=true;
   				}	
   		
   				if(name.startsWith("*.")){
   					if(domain.substring(domain.indexOf(".")+1).equals(name.replace("*.",""))){
   						valid=true;
   					}
   				}
	
   				if(!valid){
    			//  Check against subjectAltName
   					try{
   						// A certificate without alternative names makes this call return null. The
   						// resulting exception is caught, and valid stays false.
   						Iterator itr = x509Certs[0].getSubjectAlternativeNames().iterator();
   						while(itr.hasNext() && !valid){
   							List alt = (List)itr.next();
					
   							try{
   								// Each entry is a [type, value] pair. A value that is not a String
   								// throws ClassCastException, and that entry is skipped.
   								String altname = (String)alt.get(1);
   								if(altname.equals(domain) || (altname.replace("*.","").equals(domain))){
   									valid = true;
   								}

   								if(altname.startsWith("*.")){
   									if(domain.substring(domain.indexOf(".")+1).equals(altname.replace("*.",""))){
   										valid=true;
   									}
   								}
					
   							}
   							catch(Exception ex){
   							}
   						}
				
   					}
   					catch(Exception ex){
   					}
   				}
   			
   				//  Check against external domains
				if(!valid){
					if(extdomains.contains(name)){
						valid=true;
					}
					else{
						Iterator itr = extdomains.iterator();
						while(itr.hasNext()){
							String indomain = (String)itr.next();
							if(name.equals(indomain) || (name.replace("*.","").equals(indomain))){
								valid=true;
							}
							if(name.startsWith("*.")){
								if(indomain.substring(indomain.indexOf(".")+1).equals(name.replace("*.",""))){
									valid=true;
								}
							}
						}
					}
				}
   			
   			
				if(!valid){		
					throw new WMSSSLCertificateException("Subject DN Mismatch");
				}
   			}
    	
   			
   			// Walks from the last certificate toward the first: each one's issuer must equal the
   			// subject of the certificate after it, and its signature must verify with that
   			// certificate's public key. For [leaf, intermediate, root], the root only sets the
   			// expected principal, then the intermediate is checked against the root and the leaf
   			// against the intermediate.
   			if(!ignorechainverification) {
   				Principal authprincipal = null;
        	    	for(int i = x509Certs.length - 1; i >= 0; i--) {
        	    		X509Certificate cert = x509Certs[i];
        	    		Principal issuer = cert.getIssuerDN();
        	    		Principal subject = cert.getSubjectDN();
        	    		if(authprincipal != null) {
        	    			if(!issuer.equals(authprincipal)) {
        	    				throw new WMSSSLCertificateException("subject/issuer verification failed of");
        	    			}
        	    			try {
        	    				PublicKey publickey = x509Certs[i + 1].getPublicKey();
        	    				x509Certs[i].verify(publickey);
        	    			}
        	    			catch(GeneralSecurityException generalsecurityexception) {
        	    				throw new WMSSSLCertificateException("signature verification failed", generalsecurityexception);
        	    			}
        	    		}
        	    		authprincipal = subject;
        	    	}
        	    	if(chainTrustManager == null) {
        	    		throw new WMSSSLCertificateException("trust store not available");
        	    	}
        	    	try {
        	    		chainTrustManager.checkServerTrusted(x509Certs, authType);
        	    	}
        	    	catch(CertificateException ce) {
        	    		throw new WMSSSLCertificateException("certificate chain not trusted", ce);
        	    	}
   			}
   			
   			
    	}
    	catch(WMSSSLCertificateException cxe) {
    		throw cxe;
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    		throw new WMSSSLCertificateException("Unknown issue");
    	}
    }
}
