/*
 * Exercises the NIO TCP layer end to end against real loopback sockets. NioSelectorFactory
 * connects a Recorder, a PacketAssembler whose callbacks push strings onto a blocking queue, and
 * each test reads that queue in order with a 10 s limit. Plain echo servers and TLS servers built
 * from TestCerts answer on background threads. The class setup must run first: it initializes the
 * selector factory and the data processor, and builds TCPSSLManager's client context for
 * "localhost" with jre.home pointed at the test certificate directory. Two tests drive
 * TCPSSLWrapper directly with their own Selector, to check its cipher suite filter and that close
 * flushes queued TLS records.
 */
package com.adventnet.wms.common.nio.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.nio.TestCerts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class NioTcpTest {

  /** the caller's assembler: records every callback; lines it gets are data */
  static class Recorder extends PacketAssembler {
    /**
     * Thread safe and unbounded: callbacks add from the library's threads while the test thread
     * polls.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Volatile so that a key set from another thread is visible to the test thread.
     */
    volatile SelectionKey key;

    /**
     * Waits up to 10 seconds and fails with a message instead of returning null, so a missing
     * callback shows up as an assertion rather than a later NullPointerException.
     */
    String next() throws InterruptedException {
      String event = events.poll(10, TimeUnit.SECONDS);
      assertNotNull("no event within 10 s", event);
      return event;
    }

    void send(String line) throws Exception {
      // Appends the newline that the echo server's readLine needs; without it the server keeps
      // waiting and no echo arrives.
      writeData(ByteBuffer.wrap((line + "\n").getBytes("UTF-8")));
    }

    public void setSelectionKey(SelectionKey key) { super.setSelectionKey(key); this.key = key; }
    public void onConnect() { events.add("connect"); }
    public void onConnectFailure(long initconntime) { events.add("connect failure"); }
    public void onDisconnect(int connectstate) { events.add("disconnect " + connectstate); }
    public void onSSLExceptions(int code, String msg) { events.add("ssl " + code + " " + msg); }
    public void onHandshake() { events.add("handshake"); }
    /**
     * The trim drops the trailing newline, so "echo hello\n" is recorded as "data echo hello"; the
     * bytes are decoded with the platform charset.
     */
    public void onData(byte[] data) { events.add("data " + new String(data).trim()); }
    public void onClose() { events.add("close"); }
  }

  @BeforeClass
  public static void start() throws Exception {
    NioSelectorFactory.initialize(1);
    NetDataProcessor.initialize(2, 2);
    System.setProperty("jre.home", TestCerts.dir().getPath());
    ArrayList<String> domains = new ArrayList<String>();
    domains.add("localhost");
    TCPSSLManager.initializeClientManager(domains);
  }

  /** echoes each line as "echo line"; closes after "bye" */
  static int echoServer(final ServerSocket server) {
    // The accept loop runs on a daemon thread so it never keeps the JVM alive; it ends only when
    // accept throws, for example once the server socket is closed.
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            final Socket s = server.accept();
            // Each connection gets its own thread, so several clients of one port, as in
            // connectWriteReadAndDisconnect, are served at the same time.
            new Thread() {
              public void run() {
                try {
                  BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                  for (String line; (line = in.readLine()) != null;) {
                    s.getOutputStream().write(("echo " + line + "\n").getBytes("UTF-8"));
                    if (line.equals("bye")) {
                      break;
                    }
                  }
                  // Closing after "bye" gives the client an end of stream, which the tests expect
                  // as the disconnect event.
                  s.close();
                } catch (IOException e) {
                }
              }
            }.start();
          }
        } catch (IOException e) {
        }
      }
    };
    t.setDaemon(true);
    t.start();
    // The port is read back from the socket because listen binds port 0 and the system picks a
    // free one.
    return server.getLocalPort();
  }

  private static ServerSocket listen() throws IOException {
    // Port 0 asks for any free port; the backlog is 5 and the socket is bound to loopback only.
    return new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
  }

  @Test
  public void connectWriteReadAndDisconnect() throws Exception {
    int port = echoServer(listen());
    Recorder plain = new Recorder();
    NioSelectorFactory.connect("127.0.0.1", port, plain);
    assertEquals("connect", plain.next());
    plain.send("hello");
    assertEquals("data echo hello", plain.next());
    plain.send("bye"); // the server answers, then closes
    assertEquals("data echo bye", plain.next());
    // The server's close comes as onDisconnect with NioTCPConstants.DISCONNECT, and only after the
    // echo, so data that arrives before end of stream is delivered first.
    assertEquals("disconnect " + NioTCPConstants.DISCONNECT, plain.next());

    Recorder closing = new Recorder();
    NioSelectorFactory.connect("127.0.0.1", port, closing);
    assertEquals("connect", closing.next());
    // A close started by the caller yields onClose, not onDisconnect.
    closing.close();
    assertEquals("close", closing.next());
  }

  @Test
  public void connectFailureOnClosedPort() throws Exception {
    ServerSocket socket = listen();
    int closedPort = socket.getLocalPort();
    // Binding and then closing gives a port with nothing listening, so the connect below is
    // refused.
    socket.close();
    Recorder refused = new Recorder();
    NioSelectorFactory.connect("127.0.0.1", closedPort, refused);
    // For a refused connect the order is asserted: close first, then connect failure.
    assertEquals("close", refused.next());
    assertEquals("connect failure", refused.next());
  }

  @Test
  public void tlsThroughTCPSSLManager() throws Exception {
    Recorder trusted = new Recorder();
    // With connection type 2 and an SSL context set, the first expected event is "handshake"
    // instead of "connect".
    trusted.setConnectionType(2);
    trusted.setSSLContext(TCPSSLManager.getSSLClientContext("localhost"));
    NioSelectorFactory.connect("127.0.0.1", echoServer(tls("localhost")), trusted);
    assertEquals("handshake", trusted.next());
    trusted.send("secret");
    assertEquals("data echo secret", trusted.next());
    trusted.close();

    Recorder other = new Recorder();
    other.setConnectionType(2);
    other.setSSLContext(TCPSSLManager.getSSLClientContext("localhost"));
    // This server's certificate is made for other.test while the client context is for localhost,
    // so the handshake must be refused.
    NioSelectorFactory.connect("127.0.0.1", echoServer(tls("other.test")), other);
    String refused = other.next();
    // The refusal is reported through onSSLExceptions with code 1 and a message that begins
    // "Subject DN Mismatch", and close follows.
    assertTrue(refused, refused.startsWith("ssl 1 Subject DN Mismatch"));
    assertEquals("close", other.next());
  }

  @Test
  public void replyFromOnDataInTwoBuffersWhileMoreArrives() throws Exception {
    ServerSocket server = listen();
    // A one-element array lets the anonymous subclass reach the peer socket, which is only
    // assigned after accept.
    final Socket[] peer = new Socket[1];
    Recorder client = new Recorder() {
      public void onData(byte[] data) {
        super.onData(data);
        try {
          if (new String(data).startsWith("hi")) { // "more" is readable before the reply goes out
            peer[0].getOutputStream().write("more\n".getBytes("UTF-8"));
            // The reply is split across two buffers, "hel" and "lo\n", and must reach the peer as
            // one line even though "more" is already waiting to be read.
            writeData(new ByteBuffer[] {ByteBuffer.wrap("hel".getBytes("UTF-8")),
                ByteBuffer.wrap("lo\n".getBytes("UTF-8"))});
          }
        } catch (Exception e) {
          // Failures go into the event queue instead of escaping the callback.
          events.add("error " + e);
        }
      }
    };
    NioSelectorFactory.connect("127.0.0.1", server.getLocalPort(), client);
    // Accept comes after connect; the backlog holds the pending connection until the test takes
    // it.
    peer[0] = server.accept();
    // The timeout makes a missing reply fail the readLine below instead of hanging it.
    peer[0].setSoTimeout(10000);
    peer[0].getOutputStream().write("hi\n".getBytes("UTF-8"));
    // Exactly "hello" proves that both buffers arrived in order and that the pending "more" did
    // not disturb the write.
    assertEquals("hello", new BufferedReader(new InputStreamReader(peer[0].getInputStream(), "UTF-8")).readLine());
    client.close();
  }

  @Test
  public void readEventDuringHandshake() throws Exception {
    ServerSocket silent = listen(); // takes the client hello and answers nothing
    Recorder tls = new Recorder();
    tls.setConnectionType(2);
    tls.setSSLContext(TCPSSLManager.getSSLClientContext("localhost"));
    NioSelectorFactory.connect("127.0.0.1", silent.getLocalPort(), tls);
    Socket peer = silent.accept();
    // Reading one byte proves the client hello went out, so the handshake is in progress when
    // readData is called.
    assertTrue(peer.getInputStream().read() >= 0);
    tls.readData(tls.key); // nothing to read yet: no end of stream
    tls.close();
  }

  @Test
  public void ignoredSuitesComeOffTheClientDefaults() throws Exception {
    SSLContext ctx = SSLContext.getInstance("TLSv1.2"); // supports suites that its clients do not enable
    ctx.init(null, null, null);
    // The last argument lists substrings of cipher suite names to leave out; here any suite
    // containing _CBC_.
    TCPSSLWrapper wrapper = new TCPSSLWrapper(SocketChannel.open(), ctx, null, null, null,
        new ArrayList<String>(Arrays.asList("_CBC_")));
    // The engine is private, so it is read through reflection.
    Field engine = TCPSSLWrapper.class.getDeclaredField("sslEngine");
    engine.setAccessible(true);
    // A fresh client-mode engine from the same context supplies the default enabled suites to
    // compare against.
    SSLEngine client = ctx.createSSLEngine();
    client.setUseClientMode(true);
    List<String> defaults = Arrays.asList(client.getEnabledCipherSuites());
    String[] enabled = ((SSLEngine) engine.get(wrapper)).getEnabledCipherSuites();
    assertTrue(enabled.length > 0);
    for (String suite : enabled) {
      // Each enabled suite must be a client default and must not contain _CBC_, so the filter only
      // removes suites from the defaults and never adds ones the context merely supports.
      assertTrue(suite, defaults.contains(suite) && !suite.contains("_CBC_"));
    }
  }

  @Test
  public void closeSendsTheRecordsThatTheSocketHadNoRoomFor() throws Exception {
    ServerSocket server = tls("localhost");
    // Small buffers on both ends make the socket fill after a few 8192-byte records.
    server.setReceiveBufferSize(4096);
    SocketChannel sc = SocketChannel.open(server.getLocalSocketAddress());
    sc.socket().setSendBufferSize(4096);
    final Socket peer = server.accept();
    final CountDownLatch drain = new CountDownLatch(1);
    final LinkedBlockingQueue<String> end = new LinkedBlockingQueue<String>();
    new Thread() {
      public void run() {
        try {
          InputStream in = peer.getInputStream();
          ((SSLSocket) peer).startHandshake();
          // The peer reads nothing until the client holds a record it could not write, so the send
          // buffer stays full until then.
          drain.await();
          int total = 0;
          // Counts plaintext bytes until end of stream, which comes once the client closes.
          for (int n; (n = in.read(new byte[8192])) >= 0;) {
            total += n;
          }
          end.add("got " + total);
        } catch (Exception e) {
          end.add(e.toString());
        }
      }
    }.start();
    Selector selector = Selector.open();
    TCPSSLWrapper wrapper = new TCPSSLWrapper(sc, TCPSSLManager.getSSLClientContext("localhost"));
    // The channel is registered for OP_WRITE; the loop below selects and retries doHandshake until
    // it returns true.
    SelectionKey key = sc.register(selector, SelectionKey.OP_WRITE);
    while (!wrapper.doHandshake(key)) {
      assertTrue(selector.select(10000) > 0);
      selector.selectedKeys().clear();
    }
    int sent = 0;
    do { // one record at a time, until the socket is full and a record waits in the wrapper
      wrapper.writeData(new ByteBuffer[] {ByteBuffer.allocate(8192)});
      wrapper.handleWrite(key);
      sent += 8192;
    } while (key.interestOps() != SelectionKey.OP_WRITE);
    drain.countDown();
    // close returns false while data remains; each select waits for the socket to become writable
    // before close is called again, until it returns true.
    while (!wrapper.close()) {
      assertTrue(selector.select(10000) > 0);
      selector.selectedKeys().clear();
    }
    sc.close();
    // The peer must have received every byte written, which shows that close flushed the queued
    // record instead of dropping it.
    assertEquals("got " + sent, end.poll(10, TimeUnit.SECONDS));
  }

  private static ServerSocket tls(String cn) throws Exception {
    // The server socket comes from TestCerts' context with a certificate for cn, on a free
    // loopback port.
    return TestCerts.serverContext(cn).getServerSocketFactory().createServerSocket(0, 5,
        InetAddress.getByName("127.0.0.1"));
  }
}
