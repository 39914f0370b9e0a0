package com.adventnet.wms.common.nio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * The response to an {@link HttpRequest}: status code and message, headers (looked up by name in
 * any case), and the body. A Content-Length or until-close body is set whole. A chunked body is
 * queued as chunks (the whole body in buffering mode; each chunk, or each delimited message, in
 * async mode), up to the chunk queue limit: the oldest chunk is dropped when a new one finds the
 * queue full. After a WebSocket upgrade each message is queued, with no limit, so none is lost.
 * The listener takes them with {@link #getChunk()}.
 */
public class HttpResponse {
  private static Logger logger = Logger.getLogger(HttpResponse.class.getName());
  private int responseCode = -1;
  private String responseMessage = null;
  private HashMap headers = new HashMap();
  private byte[] body = null;
  /**
   * At most 25 queued chunks unless setResponseChunkQueueLimit changes it.
   */
  private int chunkQueueLimit = 25;
  private LinkedList chunks = new LinkedList();
  private boolean wsResponse = false;

  public void setResponseCode(String code) {
    // Spaces around the code are trimmed. A code that is not a number throws NumberFormatException
    // and leaves the previous code in place.
    responseCode = Integer.parseInt(code.trim());
  }

  public int getResponseCode() {
    return responseCode;
  }

  public void setResponseMessage(String message) {
    responseMessage = message;
  }

  public String getResponseMessage() {
    return responseMessage;
  }

  public void addHeader(String name, String value) {
    // Names are stored in lower case, as getResponseHeader looks them up, so case does not matter.
    // A repeated header keeps only its last value.
    headers.put(name.toLowerCase(), value);
  }

  public String getResponseHeader(String name) {
    return (String) headers.get(name.toLowerCase());
  }

  public boolean isChunked() {
    String encoding = getResponseHeader("transfer-encoding");
    // A contains test, so "gzip, chunked" counts as chunked.
    return encoding != null && encoding.toLowerCase().contains("chunked");
  }

  public void setBody(byte[] data) {
    body = data;
  }

  public byte[] getBody() {
    return body;
  }

  public void setResponseChunkQueueLimit(int limit) {
    chunkQueueLimit = limit;
  }

  /**
   * from here on every chunk is a WebSocket message, queued without limit
   */
  public void prepareWSResponseQueue() {
    wsResponse = true;
  }

  /**
   * addChunk and getChunk share the lock because LinkedList is not synchronized.
   */
  public synchronized void addChunk(byte[] chunk) {
    // Dropping the oldest chunk bounds the memory held when the listener is slow. WebSocket
    // messages skip this check.
    if (!wsResponse && chunks.size() >= chunkQueueLimit) {
      chunks.poll();
      logger.info("Response chunk queue full at " + chunkQueueLimit + " chunks, oldest chunk dropped");
    }
    chunks.add(chunk);
  }

  /**
   * takes the oldest queued chunk or WebSocket message; null when none is queued
   */
  public synchronized byte[] getChunk() {
    return (byte[]) chunks.poll();
  }
}
