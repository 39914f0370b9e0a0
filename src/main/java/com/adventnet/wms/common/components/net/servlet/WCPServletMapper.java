package com.adventnet.wms.common.components.net.servlet;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The servlets that serve cb-requests, by uri.
 */
public class WCPServletMapper {

    private static final Logger LOGGER = Logger.getLogger(WCPServletMapper.class.getName());
    private static final Hashtable<String, WCPServlet> SERVLETS = new Hashtable<String, WCPServlet>();

    /**
     * Maps each uri of the properties to a new instance of the WCPServlet class named as its
     * value, in addition to the servlets loaded before.
     *
     * @return false if any class could not be loaded as a WCPServlet
     */
    public static boolean loadServlets(Properties servletProps) {
        boolean loaded = true;
        // stringPropertyNames also includes keys that come from the properties' defaults.
        for (String uri : servletProps.stringPropertyNames()) {
            String className = servletProps.getProperty(uri);
            try {
                // One instance serves every cb-request for its uri, from up to ten servlet threads
                // at once.
                WCPServlet servlet = (WCPServlet) Class.forName(className).getDeclaredConstructor().newInstance();
                // A uri that was loaded before gets the new servlet.
                SERVLETS.put(uri, servlet);
                LOGGER.info("[WCP][Servlet loaded] uri=" + uri + " class=" + className);
            } catch (Exception | LinkageError e) {
                loaded = false;
                LOGGER.log(Level.SEVERE, "[WCP] Cannot load servlet uri=" + uri + " class=" + className, e);
            }
        }
        return loaded;
    }

    /**
     * The servlet loaded for the uri, or null.
     */
    public static WCPServlet getServlet(String uri) {
        // A null uri would throw in the Hashtable, so it gives null here.
        return uri == null ? null : SERVLETS.get(uri);
    }
}
