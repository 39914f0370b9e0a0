package com.adventnet.wms.common.nio.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.nio.TestCerts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class NioTcpTest {

  /** the caller's assembler: records every callback; lines it gets are data */
  static class Recorder extends PacketAssembler {
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

    String next() throws InterruptedException {
      String event = events.poll(10, TimeUnit.SECONDS);
      assertNotNull("no event within 10 s", event);
      return event;
    }

    void send(String line) throws Exception {
      writeData(ByteBuffer.wrap((line + "\n").getBytes("UTF-8")));
    }

    public void onConnect() { events.add("connect"); }
    public void onConnectFailure(long initconntime) { events.add("connect failure"); }
    public void onDisconnect(int connectstate) { events.add("disconnect " + connectstate); }
    public void onSSLExceptions(int code, String msg) { events.add("ssl " + code + " " + msg); }
    public void onHandshake() { events.add("handshake"); }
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
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            final Socket s = server.accept();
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
    return server.getLocalPort();
  }

  private static ServerSocket listen() throws IOException {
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
    assertEquals("disconnect " + NioTCPConstants.DISCONNECT, plain.next());

    Recorder closing = new Recorder();
    NioSelectorFactory.connect("127.0.0.1", port, closing);
    assertEquals("connect", closing.next());
    closing.close();
    assertEquals("close", closing.next());
  }

  @Test
  public void connectFailureOnClosedPort() throws Exception {
    ServerSocket socket = listen();
    int closedPort = socket.getLocalPort();
    socket.close();
    Recorder refused = new Recorder();
    NioSelectorFactory.connect("127.0.0.1", closedPort, refused);
    assertEquals("close", refused.next());
    assertEquals("connect failure", refused.next());
  }

  @Test
  public void tlsThroughTCPSSLManager() throws Exception {
    Recorder trusted = new Recorder();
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
    NioSelectorFactory.connect("127.0.0.1", echoServer(tls("other.test")), other);
    String refused = other.next();
    assertTrue(refused, refused.startsWith("ssl 1 Subject DN Mismatch"));
    assertEquals("close", other.next());
  }

  private static ServerSocket tls(String cn) throws Exception {
    return TestCerts.serverContext(cn).getServerSocketFactory().createServerSocket(0, 5,
        InetAddress.getByName("127.0.0.1"));
  }
}
