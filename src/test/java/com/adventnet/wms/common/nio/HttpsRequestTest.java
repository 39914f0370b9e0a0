/*
 * Checks HttpRequest over TLS: a certificate whose name is allowed is accepted, another name or an
 * IP host is refused, HTTPS runs through a CONNECT tunnel, and SSLWrapper sends unsent data on
 * close. start points SSLManager at the TestCerts directory and allows only localhost before
 * client contexts are built, then starts two HttpsServer instances presenting the localhost and
 * other.test certificates. The proxy tests run the proxy on a daemon thread and record what it saw
 * in a StringBuffer, asserted once the response has arrived.
 */
package com.adventnet.wms.common.nio;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpsRequestTest {
  private static int trustedPort;
  private static int otherPort;

  @BeforeClass
  public static void start() throws Exception {
    // The client trust store is read from this directory, whose cacerts holds both test
    // certificates, so this must precede initializeClientManager.
    SSLManager.setJREHome(TestCerts.dir().getPath());
    SSLManager.setValidDomains("localhost");
    SSLManager.initializeClientManager();
    NIONetDataProcessor.initialize(2, 2);
    // The localhost certificate matches the host name used in the URLs below; the other.test one
    // does not.
    trustedPort = server("localhost");
    otherPort = server("other.test");
  }

  /** an HTTPS server presenting the certificate of cn, answering "secure path" */
  private static int server(String cn) throws Exception {
    // Loopback on a free port.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(TestCerts.serverContext(cn)));
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        byte[] b = ("secure " + ex.getRequestURI().getPath()).getBytes("UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
      }
    });
    server.start();
    int port = server.getAddress().getPort();
    // Registers the port with the selector pool before any request goes to it.
    SelectorPoolFactory.init(port, 1);
    return port;
  }

  @Test
  public void trustedNameAcceptedOtherNameRefused() throws Exception {
    Events trusted = new Events();
    new HttpRequest("https://localhost:" + trustedPort + "/account", -1, "GET", trusted).connect();
    assertEquals("onResponse 200 secure /account", trusted.until("onResponse"));

    Events other = new Events();
    new HttpRequest("https://localhost:" + otherPort + "/account", -1, "GET", other).connect();
    // The server at otherPort presents CN=other.test while the URL host is localhost.
    assertEquals("onConnectError", other.next());
  }

  /** HTTPS through a proxy: CONNECT, then TLS and the request inside the tunnel */
  @Test
  public void httpsThroughProxyTunnel() throws Exception {
    // The proxy listens on its own free loopback port.
    final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    final StringBuffer seen = new StringBuffer();
    Thread tunnel = new Thread() {
      public void run() {
        try {
          Socket client = proxy.accept();
          InputStream in = client.getInputStream();
          StringBuilder head = new StringBuilder();
          // Reads the CONNECT head byte by byte up to the blank line, so no TLS bytes that follow
          // are consumed here.
          while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
          }
          // Keeps only the request line, e.g. "CONNECT localhost:1234 HTTP/1.1", which is asserted
          // below.
          seen.append(head.substring(0, head.indexOf("\r\n")));
          // "CONNECT localhost:1234 HTTP/1.1" split at spaces gives "localhost:1234" at index 1,
          // then host and port at ":".
          String[] target = head.toString().split(" ")[1].split(":");
          Socket origin = new Socket(target[0], Integer.parseInt(target[1]));
          // The 200 reply must go out before piping starts, since the client begins TLS only after
          // it.
          client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
          // Origin to client runs on a new thread while client to origin runs on this one; the
          // proxy relays bytes without reading them, so TLS runs end to end.
          pipe(origin.getInputStream(), client.getOutputStream()).start();
          pipe(in, origin.getOutputStream()).run();
        } catch (IOException e) {
          seen.append(" ").append(e);
        }
      }
    };
    tunnel.setDaemon(true);
    tunnel.start();
    Events events = new Events();
    HttpRequest get = new HttpRequest("https://localhost:" + trustedPort + "/via/proxy", -1, "GET", events);
    get.setProxy("127.0.0.1", proxy.getLocalPort());
    get.connect();
    assertEquals("onResponse 200 secure /via/proxy", events.until("onResponse"));
    // An IOException in the proxy would be appended to seen and fail this exact match.
    assertEquals("CONNECT localhost:" + trustedPort + " HTTP/1.1", seen.toString());
    proxy.close();
  }

  /** proxy credentials go to the proxy in the CONNECT, not through the tunnel to the origin */
  @Test
  public void proxyCredentialsStayOutOfTheTunnel() throws Exception {
    final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    final StringBuffer seen = new StringBuffer();
    Thread proxyAndOrigin = new Thread() { // answers the CONNECT, then the request in the tunnel
      public void run() {
        try {
          Socket client = proxy.accept();
          // Appends true when the CONNECT head carries the expected Basic proxy credentials.
          seen.append(HttpRequestTest.head(client.getInputStream()).contains("Proxy-Authorization: Basic dXNlcjpwYXNz"));
          client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
          // Layers TLS in server mode over the tunnel socket, so this thread also plays the
          // origin; true closes the plain socket with it.
          javax.net.ssl.SSLSocket tls = (javax.net.ssl.SSLSocket) TestCerts.serverContext("localhost").getSocketFactory()
              .createSocket(client, null, true);
          tls.setUseClientMode(false);
          // Appends false when the request inside the tunnel lacks any Proxy-Authorization header.
          seen.append(" ").append(HttpRequestTest.head(tls.getInputStream()).contains("Proxy-Authorization"));
          tls.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
        } catch (Exception e) {
          seen.append(" ").append(e);
        }
      }
    };
    proxyAndOrigin.setDaemon(true);
    proxyAndOrigin.start();
    Events events = new Events();
    HttpRequest get = new HttpRequest("https://localhost:" + trustedPort + "/", -1, "GET", events);
    get.setProxy("127.0.0.1", proxy.getLocalPort(), "user", "pass");
    get.connect();
    assertEquals("onResponse 200 ok", events.until("onResponse"));
    // The first word comes from the CONNECT head, the second from the tunnelled request.
    assertEquals("true false", seen.toString()); // in the CONNECT, not in the tunnelled request
    proxy.close();
  }

  /** a certificate for localhost, trusted for that name, is not one for 127.0.0.1 */
  @Test
  public void certificateOfAnotherHostRefused() throws Exception {
    Events events = new Events();
    new HttpRequest("https://127.0.0.1:" + trustedPort + "/account", -1, "GET", events).connect();
    assertEquals("onConnectError", events.next());
  }

  /** close first sends what a write left unsent while the peer was not reading */
  @Test
  public void closeSendsPendingRecordFirst() throws Exception {
    SSLServerSocket server = (SSLServerSocket) TestCerts.serverContext("localhost").getServerSocketFactory()
        .createServerSocket();
    // Small buffers on both ends, set before bind and connect so they take effect, let writes fill
    // the path quickly while the peer is not reading.
    server.setReceiveBufferSize(4096);
    server.bind(new InetSocketAddress("127.0.0.1", 0));
    SocketChannel sc = SocketChannel.open();
    sc.socket().setSendBufferSize(4096);
    sc.connect(server.getLocalSocketAddress());
    final SSLSocket peer = (SSLSocket) server.accept();
    // The peer must run its handshake on another thread while the client side polls doHandshake
    // here, since each end waits on the other.
    Thread handshake = new Thread() {
      public void run() {
        try {
          peer.startHandshake();
        } catch (IOException e) {
        }
      }
    };
    handshake.start();
    SSLWrapper ssl = new SSLWrapper(sc, SSLManager.getSSLClientContext("localhost"), "localhost");
    // Polled until it reports the handshake done.
    while (!ssl.doHandshake(null)) {
      Thread.sleep(1);
    }
    handshake.join();
    // 1 MiB of zeros, far more than the small buffers can hold.
    ByteBuffer data = ByteBuffer.allocate(1 << 20);
    int sent = 0;
    // The reader below counts plaintext, so sent counts the plaintext bytes write accepted before
    // it returned 0 or less.
    for (int n; (n = ssl.write(data)) > 0;) { // until a record is left partly unsent
      sent += n;
    }
    final StringBuffer got = new StringBuffer();
    // Started only after the writes stop, so the peer read nothing while they ran; it counts bytes
    // until end of stream.
    Thread reader = new Thread() {
      public void run() {
        int total = 0;
        try {
          byte[] buf = new byte[8192];
          for (int n; (n = peer.getInputStream().read(buf)) != -1;) {
            total += n;
          }
          got.append(total).append(" bytes, end of stream");
        } catch (IOException e) {
          got.append(total).append(" bytes, ").append(e);
        }
      }
    };
    reader.start();
    // Polled until close reports done; per the test, the pending record must go out before the
    // close.
    while (!ssl.close()) {
      Thread.sleep(1);
    }
    reader.join(30000);
    sc.close();
    // The peer must get every accepted byte and then a clean end of stream, not an exception.
    assertEquals(sent + " bytes, end of stream", got.toString());
    server.close();
  }

  /**
   * Copies until end of stream, flushing after each read; an IOException ends the copy silently.
   * Returned unstarted so the caller can start it or run it on its own thread.
   */
  private static Thread pipe(final InputStream in, final OutputStream out) {
    Thread t = new Thread() {
      public void run() {
        byte[] buf = new byte[4096];
        try {
          for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
            out.flush();
          }
        } catch (IOException e) {
        }
      }
    };
    t.setDaemon(true);
    return t;
  }
}
