package com.adventnet.wms.common.nio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands request events to {@link HttpRequest#notifyListener(int)} on a thread of its own, so that a
 * listener never runs on (or holds up) a selector or network worker thread. One thread delivers
 * all events, so the events of a request reach its listener in the order they happened.
 */
public class EventDispatcher {
  private static Logger logger = Logger.getLogger(EventDispatcher.class.getName());
  private static LinkedBlockingQueue queue = new LinkedBlockingQueue();
  /**
   * One thread over an unbounded queue: events run one at a time in the order submitted, and
   * execute never rejects. The keep-alive does not apply, since the only thread is a core thread.
   */
  private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 100L, TimeUnit.MILLISECONDS, queue);

  /**
   * event codes as in {@link HttpRequest#notifyListener(int, HttpRequestWrapper)}: 3 response,
   * -5 disconnect, -4 response error, -1 connect error, 1 connect, 2 submit, -3 submit error, -2
   * read timeout
   */
  public static void process(final HttpRequest request, final int event) {
    executor.execute(new Runnable() {
      public void run() {
        try {
          request.notifyListener(event);
        } catch (Exception ex) {
          logger.log(Level.INFO, "Listener failed on event " + event + " of " + request, ex);
        }
      }
    });
  }
}
