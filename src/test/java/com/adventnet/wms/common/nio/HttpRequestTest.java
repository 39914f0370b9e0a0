/*
 * Drives HttpRequest end to end against a loopback JDK HttpServer and, for odd or cut responses, a
 * one-shot raw socket server, checking the order of events the listener sees. startServer sets up
 * three contexts: "/" echoes method, URI and body with the status named in the path, "/chunked"
 * streams query parts as separate chunks, and "/silent" never answers before teardown. Each test
 * builds an Events recorder, connects, and reads events with next or until.
 * SelectorPoolFactory.init is called for each port before a request goes to it, and
 * NIONetDataProcessor is initialized once for the class.
 */
package com.adventnet.wms.common.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpRequestTest {
  private static HttpServer server;
  private static String base;
  /**
   * Holds every /silent handler until stopServer; the 60 s cap lets a handler go even if teardown
   * never runs.
   */
  private static final CountDownLatch release = new CountDownLatch(1);

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 takes a free ephemeral port on loopback only; backlog 0 leaves the queue length to
    // the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Without an executor the JDK server runs handlers on its single dispatcher thread, so a
    // blocked /silent handler would stall every other exchange.
    server.setExecutor(Executors.newCachedThreadPool());
    // answers "METHOD uri body" with the status code named by the first path segment
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        // For GET /200/status?who=a+b with no body this is "GET /200/status?who=a+b ", and trim
        // drops the trailing space.
        String answer = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + read(ex.getRequestBody());
        byte[] b = answer.trim().getBytes("UTF-8");
        // The status comes from the first path segment: "/404/www/missing".split("/") gives ["",
        // "404", "www", "missing"], so index 1 is "404". Passing b.length sends a fixed
        // Content-Length body.
        ex.sendResponseHeaders(Integer.parseInt(ex.getRequestURI().getPath().split("/")[1]), b.length);
        ex.getResponseBody().write(b);
        ex.close();
      }
    });
    // writes each part of the query (split at ',') as its own chunk
    server.createContext("/chunked", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        // A response length of 0 makes the JDK server use chunked transfer encoding.
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (String part : ex.getRequestURI().getQuery().split(",")) {
          // "CRLF" in the query becomes a real line break, e.g. "5CRLFhel" is sent as "5\r\nhel",
          // which the delimited test needs.
          out.write(part.replace("CRLF", "\r\n").getBytes("UTF-8"));
          // Flushing and pausing 50 ms after each part makes every part its own HTTP chunk, and
          // most likely its own network read.
          out.flush();
          pause(50);
        }
        ex.close();
      }
    });
    server.createContext("/silent", new HttpHandler() {
      public void handle(HttpExchange ex) {
        try {
          // Never writes a response, so only the client's read timeout can end the request; an
          // interrupt just falls through to close.
          release.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        ex.close();
      }
    });
    server.start();
    int port = server.getAddress().getPort();
    base = "http://127.0.0.1:" + port;
    // The request side needs its selector pool registered for this port before any request targets
    // it.
    SelectorPoolFactory.init(port, 1);
    NIONetDataProcessor.initialize(2, 2);
  }

  @AfterClass
  public static void stopServer() {
    // Releases waiting /silent handlers before stop(0), so their threads do not sit out the 60 s
    // wait.
    release.countDown();
    server.stop(0);
  }

  /**
   * Reads to end of stream and decodes the whole body as UTF-8; an empty body gives "".
   */
  static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) != -1;) {
      out.write(buf, 0, n);
    }
    return out.toString("UTF-8");
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Returns the same events it was given, so a call site can build, connect and hand on the
   * recorder in one expression.
   */
  private static Events send(HttpRequest request, Events events) throws Exception {
    request.connect();
    return events;
  }

  /** an HTTP head as read from in, up to its empty line */
  static String head(InputStream in) throws IOException {
    StringBuilder head = new StringBuilder();
    // The terminator is checked before each read, so reading stops right after the blank line and
    // leaves any body unread; end of stream returns what was read so far.
    for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1;) {
      head.append((char) c);
    }
    return head.toString();
  }

  /** a server on a port of its own: reads one request head, then once go is open writes answer and closes */
  private static int raw(final String answer, final CountDownLatch asked, final CountDownLatch go) throws Exception {
    // Backlog 1 on loopback: this server takes a single connection.
    final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Thread serve = new Thread() {
      public void run() {
        try {
          Socket client = socket.accept();
          head(client.getInputStream());
          // Tells the test the request head has been read, so it can set up other work before the
          // answer goes out.
          asked.countDown();
          go.await(60, TimeUnit.SECONDS);
          // The answer is written exactly as given, with no framing added, so tests can send
          // malformed or short responses; any exception ends the thread silently.
          client.getOutputStream().write(answer.getBytes("UTF-8"));
          client.close();
          socket.close();
        } catch (Exception e) {
        }
      }
    };
    // Daemon, so a thread still blocked in accept or await does not keep the JVM alive after the
    // tests.
    serve.setDaemon(true);
    serve.start();
    SelectorPoolFactory.init(socket.getLocalPort(), 1);
    return socket.getLocalPort();
  }

  @Test
  public void getWithContentLengthBody() throws Exception {
    Events events = new Events();
    HttpRequest get = new HttpRequest(base + "/200/status", -1, "GET", events);
    get.addParam("who", "a b");
    send(get, events);
    // The space in "a b" reaches the server as "+". Since the expected text holds one event,
    // onResponse must be the first event recorded.
    assertEquals("onResponse 200 GET /200/status?who=a+b", events.until("onResponse"));
    // Polls at most 100 times 50 ms, about 5 s, for the onSubmit count.
    for (int i = 0; i < 100 && events.submitted == 0; i++) {
      pause(50); // onSubmit may come after the response
    }
    assertEquals(1, events.submitted);
  }

  @Test
  public void getWithQueryPastTheDefaultBufferSize() throws Exception {
    Events events = new Events();
    HttpRequest get = new HttpRequest(base + "/200/long", -1, "GET", events);
    // "%4000s" pads "" to 4000 spaces, each turned into 'v', giving a 4000-character value.
    String value = String.format("%4000s", "").replace(' ', 'v');
    get.addParam("v", value);
    send(get, events);
    assertEquals("onResponse 200 GET /200/long?v=" + value, events.next());
  }

  @Test
  public void postWithBody() throws Exception {
    Events events = new Events();
    HttpRequest post = new HttpRequest(base + "/201/items", -1, "POST", events);
    post.addHeader("Content-Type", "application/json", false);
    // The body below is 8 characters including the trailing newline, which the server's trim
    // removes from the echoed answer.
    post.addHeader("Content-Length", "8");
    post.setBody("{\"n\":1}\n");
    send(post, events);
    assertEquals("onResponse 201 POST /201/items {\"n\":1}", events.until("onResponse"));
  }

  /** the chunks of all responses up to the disconnect (a late event may find its chunk taken) */
  private static String chunks(Events events) throws Exception {
    // Joins the chunks of several onResponse events into one line: "onResponse 200 [one] |
    // onResponse 200 [two] | onDisconnect" becomes "onResponse 200 [one] [two] | onDisconnect",
    // and an event that found no chunk left vanishes the same way.
    return events.until("onDisconnect").replace(" | onResponse 200", "");
  }

  @Test
  public void chunkedResponseBufferedAsyncAndDelimited() throws Exception {
    Events buffered = new Events();
    send(new HttpRequest(base + "/chunked?one,two,three", -1, "GET", buffered), buffered);
    // Without async mode the three HTTP chunks reach the listener as one chunk in a single
    // onResponse.
    assertEquals("onResponse 200 [onetwothree] | onDisconnect", buffered.until("onDisconnect"));

    Events async = new Events();
    HttpRequest asyncGet = new HttpRequest(base + "/chunked?one,two,three", -1, "GET", async);
    asyncGet.setAsyncMode(true);
    send(asyncGet, async);
    // In async mode each HTTP chunk arrives as its own chunk.
    assertEquals("onResponse 200 [one] [two] [three] | onDisconnect", chunks(async));

    // delimited: each "length CRLF message" is one chunk for the listener, across HTTP chunks
    Events delimited = new Events();
    // The parts are "5\r\nhel", "lo3\r\nabc" and "4\r\nwxyz": the 5-byte message "hello" spans the
    // first two HTTP chunks, then "abc" and "wxyz" follow.
    HttpRequest delimitedGet = new HttpRequest(base + "/chunked?5CRLFhel,lo3CRLFabc,4CRLFwxyz", -1, "GET", delimited);
    delimitedGet.setAsyncMode(true);
    delimitedGet.setDelimited();
    send(delimitedGet, delimited);
    assertEquals("onResponse 200 [hello] [abc] [wxyz] | onDisconnect", chunks(delimited));
  }

  @Test
  public void responseErrorFromCode400Up() throws Exception {
    Events events = new Events();
    // The query holds "://" and dots, which must pass through to the server unchanged.
    HttpRequest delete = new HttpRequest(base + "/404/www/missing?ref=http://www.example.org", -1, "DELETE", events);
    send(delete, events);
    assertEquals("onResponseError 404 DELETE /404/www/missing?ref=http://www.example.org", events.until("onResponseError"));
    // The JDK server sends "Not Found" as the reason phrase for 404.
    assertEquals("Not Found", delete.getResponse().getResponseMessage());
  }

  @Test
  public void statusLineWithoutReasonPhrase() throws Exception {
    Events events = new Events();
    // The go latch starts at 0, so the raw server answers as soon as it has read the head.
    int port = raw("HTTP/1.1 200\r\nContent-Length: 2\r\n\r\nok", new CountDownLatch(1), new CountDownLatch(0));
    send(new HttpRequest("http://127.0.0.1:" + port + "/", -1, "GET", events), events);
    assertEquals("onResponse 200 ok", events.next());
  }

  /** a response cut short ends in onDisconnect, also while both network event threads are busy */
  @Test
  public void cutResponseEndsInDisconnect() throws Exception {
    CountDownLatch asked = new CountDownLatch(1);
    CountDownLatch go = new CountDownLatch(1);
    Events events = new Events();
    // Content-Length promises 10 bytes but only 3 are sent before the socket closes.
    int port = raw("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc", asked, go);
    send(new HttpRequest("http://127.0.0.1:" + port + "/", -1, "GET", events), events);
    // Waits until the raw server holds the request, so the cut answer is sent only after the event
    // threads are tied up.
    assertTrue(asked.await(30, TimeUnit.SECONDS));
    HttpRequest busy = new HttpRequest(base + "/200/busy", -1, "GET", new Events());
    // The lock stays held through the assertion below, so onDisconnect has to reach the listener
    // while both threads are blocked on it.
    synchronized (busy.getLockObject()) { // the two threads wait for it in busy.writeData
      NetworkEventProcessor.process(busy, 1);
      NetworkEventProcessor.process(busy, 1);
      // Only now does the raw server send its short answer and close.
      go.countDown();
      assertEquals("onDisconnect", events.next());
    }
  }

  @Test
  public void connectErrorOnClosedPort() throws Exception {
    // Binds a free port and closes it at once, so nothing listens there when the request connects.
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int closedPort = socket.getLocalPort();
    socket.close();
    SelectorPoolFactory.init(closedPort, 1);
    Events events = new Events();
    send(new HttpRequest("http://127.0.0.1:" + closedPort + "/", -1, "GET", events), events);
    assertEquals("onConnectError", events.next());
  }

  /** the read timeout tracker looks every 10 s, so this takes 10 to 20 s */
  @Test
  public void readTimeout() throws Exception {
    Events events = new Events();
    HttpRequest get = new HttpRequest(base + "/silent", -1, "GET", events);
    // 500 ms, far below the 60 s that /silent stays quiet.
    get.setReadTimeout(500);
    send(get, events);
    assertEquals("onReadTimeout", events.next());
  }
}
