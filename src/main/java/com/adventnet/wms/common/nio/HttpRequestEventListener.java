package com.adventnet.wms.common.nio;

/**
 * Receives the events of an {@link HttpRequest} or {@link WebSocketRequest}. The caller of the
 * library hands one in; {@link EventDispatcher} calls it off the selector and worker threads, one
 * event at a time.
 */
public interface HttpRequestEventListener {
  /** the connection is established */
  void onConnect(HttpRequestWrapper req);

  /** the connection (or the TLS handshake, or the WebSocket upgrade) failed */
  void onConnectError(HttpRequestWrapper req);

  /** the connection closed */
  void onDisconnect(HttpRequestWrapper req);

  /** no response came within the read timeout */
  void onReadTimeout(HttpRequestWrapper req);

  /** a response, a response chunk or a WebSocket message arrived (code below 400) */
  void onResponse(HttpRequestWrapper req);

  /** a response with a code of 400 or more arrived, or the WebSocket peer closed */
  void onResponseError(HttpRequestWrapper req);

  /** the request was written to the connection */
  void onSubmit(HttpRequestWrapper req);

  /** the request could not be written */
  void onSubmitError(HttpRequestWrapper req);
}
