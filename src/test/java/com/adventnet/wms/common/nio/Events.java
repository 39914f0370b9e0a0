package com.adventnet.wms.common.nio;

import static org.junit.Assert.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A caller's listener for the tests: records each event; a response event with the code, body and
 * the chunks queued at that moment, e.g. "onResponse 200 body" or "onResponse 200 [part]". onSubmit
 * is only counted: it is dispatched after the write returns, so it may come after the response.
 */
class Events implements HttpRequestEventListener {
  private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
  /**
   * Written on an event thread and read by the polling loop of the test thread, so volatile lets
   * that loop see each increment.
   */
  volatile int submitted = 0;

  private void add(String event, HttpRequestWrapper req) {
    StringBuilder sb = new StringBuilder(event);
    HttpResponse response = req.getResponse();
    // Only response events carry a code, body and chunks; the other events are recorded by name
    // alone.
    if (event.startsWith("onResponse")) {
      sb.append(' ').append(response.getResponseCode());
      if (response.getBody() != null) {
        sb.append(' ').append(new String(response.getBody(), StandardCharsets.UTF_8));
      }
      byte[] chunk;
      // Takes every chunk queued so far, so a later response event finds none of them; chunks() in
      // HttpRequestTest relies on this.
      while ((chunk = response.getChunk()) != null) {
        sb.append(" [").append(new String(chunk, StandardCharsets.UTF_8)).append(']');
      }
    }
    queue.add(sb.toString());
  }

  /** the next event, waiting up to 30 s */
  String next() throws InterruptedException {
    String event = queue.poll(30, TimeUnit.SECONDS);
    assertNotNull("no event within 30 s", event);
    return event;
  }

  /** all events up to and including the first that starts with name, joined by " | " */
  String until(String name) throws InterruptedException {
    StringBuilder sb = new StringBuilder();
    String event;
    do {
      event = next();
      // The separator goes only between events, e.g. "onResponse 200 [one] | onDisconnect".
      sb.append(sb.length() == 0 ? "" : " | ").append(event);
    } while (!event.startsWith(name));
    return sb.toString();
  }

  public void onConnect(HttpRequestWrapper req) { add("onConnect", req); }
  public void onConnectError(HttpRequestWrapper req) { add("onConnectError", req); }
  public void onDisconnect(HttpRequestWrapper req) { add("onDisconnect", req); }
  public void onReadTimeout(HttpRequestWrapper req) { add("onReadTimeout", req); }
  public void onResponse(HttpRequestWrapper req) { add("onResponse", req); }
  public void onResponseError(HttpRequestWrapper req) { add("onResponseError", req); }
  /**
   * Not queued, so next() and until() never return it and ordering checks cannot depend on when it
   * arrives.
   */
  public void onSubmit(HttpRequestWrapper req) { submitted++; }
  public void onSubmitError(HttpRequestWrapper req) { add("onSubmitError", req); }
}
