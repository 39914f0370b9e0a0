/*
 * Sends requests to one URL over HttpURLConnection: each call opens a fresh connection through
 * open, which applies the timeouts and the headers stored by addHeader, so headers must be added
 * before a call to reach it. doPost writes a URL-encoded form, keeps the status for getStatusCode
 * and turns the reply text into an object with HttpDataWraper.getObject.
 * getChunkedStreamingConnection instead hands the caller a connection that has not been sent yet.
 */
package com.adventnet.wms.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A blocking HTTP client for one URL, on HttpURLConnection, with connect and read timeouts in
 * milliseconds.
 */
public class HttpConnection {

    private final String url;
    private final int connectTimeout;
    private final int readTimeout;
    /**
     * LinkedHashMap keeps headers in the order they were added; adding a name again replaces its
     * earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Stays -1 until a doPost has read a response code.
     */
    private int statusCode = -1;

    public HttpConnection(String url, int connectTimeout, int readTimeout) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Posts the parameters as a form with the given and added headers; the answer is read through
     * HttpDataWraper.getObject, whatever the status code.
     */
    public Object doPost(Hashtable<String, String> params, Hashtable<String, String> requestHeaders) throws IOException {
        StringBuilder form = new StringBuilder();
        // Hashtable order is unspecified, so the pairs may come in any order; for example key a
        // with value "1 2" is written as a=1+2, since URLEncoder turns a space into +.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = open();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // These are set after the stored headers and the Content-Type, so a header of the same
        // name here overrides them.
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.toString().getBytes("UTF-8"));
        }
        statusCode = conn.getResponseCode();
        // HttpURLConnection throws IOException from getInputStream for a status of 400 or more, so
        // the body is read from the error stream instead.
        InputStream is = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // The error stream can be null when the server sent no body; the caller then gets null.
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) > -1) {
                body.write(buffer, 0, length);
            }
        } finally {
            is.close();
        }
        // For example a body of {"a":1} comes back as a Hashtable, and plain text comes back as it
        // is.
        return HttpDataWraper.getObject(body.toString("UTF-8"));
    }

    /**
     * A connection with the added headers that streams its body in chunks; with post set it is a
     * POST whose body the caller writes.
     */
    public HttpURLConnection getChunkedStreamingConnection(boolean post) throws IOException {
        HttpURLConnection conn = open();
        if (post) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
        }
        // A chunk length of 0 lets HttpURLConnection pick its default chunk size.
        conn.setChunkedStreamingMode(0);
        return conn;
    }

    public int getStatusCode() {
        return statusCode;
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        return conn;
    }
}
