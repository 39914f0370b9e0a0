/*
 * Checks server certificate chains for one domain. The constructor loads the cacerts store under
 * the jre.home system property and wraps it in the platform's default X509 trust manager.
 * checkServerTrusted rejects a chain if any certificate is outside its validity period or the
 * leaf's CN does not match the domain. It also rejects chains whose issuer and signature links do
 * not hold, and only then hands the chain to the wrapped manager.
 */
package com.adventnet.wms.common.nio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 
 * A custom trust manager for validating the certificates. The trust manager validates the certificate and in sequence checks the signature chain
 *
 */
public class SSLTrustManager implements X509TrustManager 
{
    
    private KeyStore trustStore;
    private X509TrustManager chainTrustManager;
    private String domain; 
    
    /**
     * Loads the cacerts trust store of the configured JRE home
     */
    public SSLTrustManager(String domain)
    {
    	this.domain = domain;
        InputStream in = null;
        try
        {
            trustStore = KeyStore.getInstance("JKS");
            String jrehome = System.getProperty("jre.home");
            String password = "changeit";
            // The path is built as jre.home, then lib, security and cacerts. If the file can't be
            // read, the error is printed and construction goes on with the store not loaded.
            String path = jrehome+File.separator+"lib"+File.separator+"security"+File.separator+"cacerts";
            in = new FileInputStream(path);
            trustStore.load(in, password.toCharArray());
        }
        catch(Exception e) 
        { 
        	e.printStackTrace();
        }
        finally
        {
            if(in!=null)
            {
                try
                {
                    in.close();
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
        try
        {
            // If this throws, chainTrustManager stays null and checkServerTrusted rejects every
            // chain with "Trust store not available".
            chainTrustManager = loadTrustManager(trustStore);
        }
        catch(GeneralSecurityException gse)
        {
            gse.printStackTrace();
        }
    }
    
    private static X509TrustManager loadTrustManager(KeyStore store) throws GeneralSecurityException
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try
        {
            tmf.init(store);
        }
        catch(KeyStoreException kse)
        {
            // If the given store is rejected, initializing with a null KeyStore makes the factory
            // use the platform's default trust store.
            tmf.init((KeyStore) null);
        }
        for(TrustManager tm : tmf.getTrustManagers())
        {
            if(tm instanceof X509TrustManager)
            {
                return (X509TrustManager) tm;
            }
        }
        // This is thrown only when the factory returns no X509TrustManager, and the constructor
        // catches it.
        throw new KeyStoreException("No X509TrustManager available");
    }
    
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
        }
    public void checkClientTrusted(X509Certificate[] x509Certs, String authType) throws CertificateException 
    {
    }
    
    public void checkServerTrusted(X509Certificate[] x509Certs, String authType) throws CertificateException 
    {
        // A null or empty chain fails with a runtime error at .length or at index 0, and the last
        // catch turns that into "Unknown issue".
        try
        {   
            //Check for Expiry
            int certLen = x509Certs.length;
            Date d = new Date();
            // Every certificate is checked against the same instant. Any failure, including a
            // certificate that is not yet valid, is reported as "Certificate Expired".
            for (int i=0 ; i<certLen ; i++) {
            	try 
            	{
            		x509Certs[i].checkValidity(d);
            	}
            	catch(Exception e)
            	{
            	    throw new CertificateException("Certificate Expired");
            	}
            }
            String dname = x509Certs[0].getSubjectDN().getName();
            String name = null;
            // The name is the text after "CN=" or "cn=" up to the first comma. For
            // "CN=*.example.com, O=Org" it is "*.example.com", and only the case with no comma is
            // trimmed.
            int idx = dname.indexOf("CN=");
            if(idx==-1)
            {
            	idx = dname.indexOf("cn=");
            }
            if(idx==-1)
            {
            	throw new CertificateException("Subject DN not present");
            }
            else
            {
                String dtemp = dname.substring(idx+3);
                if(dtemp.indexOf(",")!=-1)
                {
                    name = dtemp.substring(0, dtemp.indexOf(","));
                }
                else
                {
                    name = dtemp.substring(0).trim();
                }
                if(domain.equals("default"))
                {
                    boolean valid = false;
                    if(SSLManager.getExternalDomains().contains(name))
                    {
                        valid = true;
                    }
                    else
                    {
                    	List extdomains = SSLManager.getExternalDomains();
                    	Iterator itr = extdomains.iterator();                    	
    					while(itr.hasNext())
                    	{
    						String indomain = (String) itr.next();
                    		// Example: name "*.example.com" becomes "example.com" once "*." is
                    		// removed, so it matches that entry. It also matches
                    		// "mail.example.com", whose part after its first dot is "example.com".
                    		// The loop goes through every entry, and any one match is enough.
                    		if(name.equals(indomain) || name.replace("*.", "").equals(indomain))
                        		valid = true;
                    		if(name.startsWith("*.") && indomain.substring(indomain.indexOf(".")+1).equals(name.replace("*.", "")))
                        		valid = true;
                    	}
                    }
                    if(!valid)
                    {
                    	throw new CertificateException("Subject DN Mismatch");
                    }
                }
                else
                {
                    boolean valid = false;
                    // The same exact and wildcard rules are applied to this instance's single
                    // domain.
                    if(name.equals(domain) || name.replace("*.", "").equals(domain))
                    {
                        valid = true;
                    }
                    if(name.startsWith("*.") && domain.substring(domain.indexOf(".")+1).equals(name.replace("*.", "")))
                    {
                        valid = true;
                    }
                    if(!valid)
                    {
                    	throw new CertificateException("Subject DN Mismatch");
                    }  
                }
            }
            X509Certificate certificate = null;
            Principal authprincipal = null;
            // The walk runs from the last certificate to the first, and authprincipal holds the
            // subject of the certificate just above. For three certificates, [2] is not checked
            // here. Then [1] must name [2]'s subject as issuer and verify with [2]'s key, and [0]
            // must do the same with [1]. Whether [2] is trusted is left to the wrapped manager.
            for(int i=x509Certs.length - 1; i >= 0; i--)
            {
                certificate = x509Certs[i];
                Principal issuer = certificate.getIssuerDN();
				Principal subject = certificate.getSubjectDN();
				if(authprincipal!=null)
				{
					if(!issuer.equals(authprincipal))
					{
						throw new CertificateException("subject/issuer verification failed of ");
					}
					try
                	{
					    PublicKey publickey = x509Certs[i+1].getPublicKey();
					    x509Certs[i].verify(publickey);
					}
					catch(GeneralSecurityException generalsecurityexception)
					{
					    throw new CertificateException("signature verification failed ");
					}                   
				}
				authprincipal = subject;
            }
            if(chainTrustManager == null)
            {
                throw new CertificateException("Trust store not available");
            }
            chainTrustManager.checkServerTrusted(x509Certs, authType);
        }
        catch(CertificateException cxe)
        {
            // Certificate errors are printed and rethrown unchanged, and any other exception
            // becomes "Unknown issue".
            cxe.printStackTrace();
            throw cxe;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new CertificateException("Unknown issue");
        }
    }
}
