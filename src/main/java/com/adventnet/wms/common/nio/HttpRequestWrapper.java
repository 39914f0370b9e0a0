package com.adventnet.wms.common.nio;

import java.util.HashMap;

/**
 * What a listener is told about a request: where it went and, once one came, its
 * {@link HttpResponse}.
 */
public class HttpRequestWrapper {
  private String host = null;
  private int port = -1;
  private String reqType = null;
  private boolean https = false;
  /**
   * "/" until setURI is called, so getCompleteHost always ends in a path.
   */
  private String uri = "/";
  /**
   * Null until a response arrives.
   */
  private HttpResponse response = null;

  /**
   * headers and params are the request's own (HttpRequest hands in copies); the wrapper reports
   * the request's target and its response
   */
  public HttpRequestWrapper(String host, int port, String reqType, boolean https, String url, HashMap headers,
      HashMap params) {
    this.host = host;
    this.port = port;
    this.reqType = reqType;
    this.https = https;
  }

  public void setURI(String uri) {
    this.uri = uri;
  }

  /**
   * scheme, host, port and URI of the request, e.g. http://127.0.0.1:8080/status
   */
  public String getCompleteHost() {
    // The port is always written, even 80 or 443.
    return (https ? "https://" : "http://") + host + ":" + port + uri;
  }

  public void setResponse(HttpResponse response) {
    this.response = response;
  }

  public HttpResponse getResponse() {
    return response;
  }

  public String toString() {
    return reqType + " " + getCompleteHost();
  }
}
