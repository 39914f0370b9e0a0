/*
 * Exercises WebSocketRequest against a loopback Java-WebSocket server that logs what it receives
 * into a shared queue and reacts to a few command messages. Each test connects and writes, then
 * checks both sides: the server's log through serverGot and the client listener's events, where
 * each incoming message shows up as an onResponse 101 chunk. Tests cover the three frame length
 * forms, binary, ping, fragmented and burst input, a TLS server, close from either side and a
 * refused upgrade. The queue is static and shared, so tests that read it clear it first.
 */
package com.adventnet.wms.common.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketRequestTest {
  private static WebSocketServer server;
  private static String base;
  /** what the server got: "open /path", "text ...", "binary ...", "close code" */
  private static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

  @BeforeClass
  public static void start() throws Exception {
    final CountDownLatch started = new CountDownLatch(1);
    // a stock server (it answers "Connection: keep-alive; Upgrade") that also checks the key
    server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
      public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
          ClientHandshake request) throws InvalidDataException {
        // Rejecting the handshake here is what refusedUpgradeIsConnectError expects to see as
        // onConnectError.
        if (request.getResourceDescriptor().startsWith("/refused")) {
          throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "refused");
        }
        // A 16-byte key in base64 is 24 characters: 22 data characters and "==" padding.
        if (!request.getFieldValue("Sec-WebSocket-Key").matches("[A-Za-z0-9+/]{22}==")) {
          throw new InvalidDataException(CloseFrame.PROTOCOL_ERROR, "key is not base64 of 16 bytes");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
      }

      public void onOpen(WebSocket conn, ClientHandshake handshake) {
        received.add("open " + handshake.getResourceDescriptor());
      }

      public void onMessage(WebSocket conn, String message) {
        received.add("text " + message);
        // Command messages: "close please" closes from the server, "fragments please" sends one
        // text message in two frames, "burst" sends 200 messages, anything else is echoed.
        if (message.equals("close please")) {
          conn.close(CloseFrame.NORMAL, "bye");
        } else if (message.equals("fragments please")) {
          conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("first half, ".getBytes()), false);
          conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("second half".getBytes()), true);
        } else if (message.equals("burst")) {
          for (int i = 0; i < 200; i++) {
            // Each message is 35 characters, e.g. "message 007 of a back to back burst".
            conn.send(String.format("message %03d of a back to back burst", i));
          }
        } else {
          conn.send("echo " + message);
        }
      }

      public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] b = new byte[message.remaining()];
        message.get(b);
        received.add("binary " + new String(b));
        // Answers with the bytes reversed, so "binary" comes back as "yranib".
        conn.send(new StringBuilder(new String(b)).reverse().toString().getBytes());
      }

      public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        received.add("close " + code);
      }

      public void onError(WebSocket conn, Exception ex) {
        received.add("error " + ex);
      }

      public void onStart() {
        started.countDown();
      }
    };
    // Reuse lets the server bind even while an earlier socket on the address lingers.
    server.setReuseAddr(true);
    server.start();
    // Waits up to 10 s for the server to be listening before any test connects.
    started.await(10, TimeUnit.SECONDS);
    base = "ws://127.0.0.1:" + server.getPort();
    SelectorPoolFactory.init(server.getPort(), 1);
    NIONetDataProcessor.initialize(2, 2);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop(1000);
  }

  private static String serverGot() throws InterruptedException {
    // Returns null after 10 s of nothing, which then fails the assertEquals it feeds.
    return received.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void upgradeTextBinaryPingAndClose() throws Exception {
    received.clear();
    Events events = new Events();
    WebSocketRequest ws = new WebSocketRequest(base + "/chat?room=1", -1, events);
    ws.connect();
    ws.write("hello"); // queued until the upgrade is done
    assertEquals("open /chat?room=1", serverGot());
    assertEquals("text hello", serverGot());
    // The listener sees the upgrade response code 101 and the echoed text as a chunk, with no
    // body.
    assertEquals("onResponse 101 [echo hello]", events.next());
    assertEquals("Web Socket Protocol Handshake", ws.getResponse().getResponseMessage());

    StringBuilder longText = new StringBuilder();
    // 300 characters cycling a to z, above the 125 that fit the short length form.
    for (int i = 0; i < 300; i++) {
      longText.append((char) ('a' + i % 26));
    }
    ws.write(longText.toString()); // 16-bit length form
    assertEquals("text " + longText, serverGot());
    assertEquals("onResponse 101 [echo " + longText + "]", events.next());

    ws.write("binary".getBytes());
    assertEquals("binary binary", serverGot());
    assertEquals("onResponse 101 [yranib]", events.next());

    byte[] big = new byte[40000]; // the server's answer has a 16-bit length above 32767
    Arrays.fill(big, (byte) 'b');
    ws.write(big);
    assertEquals("binary " + new String(big), serverGot());
    assertEquals("onResponse 101 [" + new String(big) + "]", events.next());

    ws.doPing(); // what the ping tracker does at each ping interval
    // The ping reaches the server as the text message "-", which it echoes like any other.
    assertEquals("text -", serverGot());
    assertEquals("onResponse 101 [echo -]", events.next());

    ws.close();
    // The client's close arrives at the server with the normal close code, 1000.
    assertEquals("close " + CloseFrame.NORMAL, serverGot());
  }

  @Test
  public void backToBackFramesSplitBetweenReadsAllArrive() throws Exception {
    received.clear();
    Events events = new Events();
    WebSocketRequest ws = new WebSocketRequest(base + "/burst", -1, events);
    ws.connect();
    // 35-character messages back to back: frame headers are split between reads
    ws.write("burst");
    assertEquals("open /burst", serverGot());
    assertEquals("text burst", serverGot());
    int messages = 0;
    while (messages < 200) {
      String event = events.next();
      // One event may carry several chunks; each " [message " is checked with the 38 characters
      // that follow, " [" plus 35 plus "]", and the counter runs on across events so order is
      // checked too.
      for (int at = event.indexOf(" [message "); at >= 0; at = event.indexOf(" [message ", at + 1)) {
        assertEquals(String.format(" [message %03d of a back to back burst]", messages++), event.substring(at, at + 38));
      }
    }

    ws.close();
    assertTrue(serverGot().startsWith("close "));
  }

  /** above 65535 bytes (the 64-bit length form), and over TLS above one TLS record */
  @Test
  public void longMessagesGoOutWhole() throws Exception {
    // 70000 characters, above 65535, so the frame needs the 64-bit length form.
    char[] huge = new char[70000];
    Arrays.fill(huge, 'h');
    String text = new String(huge);
    received.clear();
    Events events = new Events();
    WebSocketRequest ws = new WebSocketRequest(base + "/long", -1, events);
    ws.connect();
    ws.write(text);
    assertEquals("open /long", serverGot());
    assertEquals("text " + text, serverGot());
    assertEquals("onResponse 101 [echo " + text + "]", events.next());
    ws.close();

    // Same TLS setup as the HTTPS tests: trust store from TestCerts and localhost as the allowed
    // name.
    SSLManager.setJREHome(TestCerts.dir().getPath());
    SSLManager.setValidDomains("localhost");
    SSLManager.initializeClientManager();
    final CountDownLatch started = new CountDownLatch(1);
    // A plain echo server with no key check, sending each text message back unchanged.
    WebSocketServer tls = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
      public void onOpen(WebSocket conn, ClientHandshake handshake) {}
      public void onMessage(WebSocket conn, String message) { conn.send(message); }
      public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
      public void onError(WebSocket conn, Exception ex) {}
      public void onStart() { started.countDown(); }
    };
    // Serves TLS with the localhost certificate, matching the host name in the wss URL below.
    tls.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(TestCerts.serverContext("localhost")));
    tls.start();
    started.await(10, TimeUnit.SECONDS);
    SelectorPoolFactory.init(tls.getPort(), 1);
    Events secure = new Events();
    WebSocketRequest wss = new WebSocketRequest("wss://localhost:" + tls.getPort() + "/long", -1, secure);
    wss.connect();
    wss.write(text);
    // This server echoes without the "echo " prefix, so the chunk is the text itself.
    assertEquals("onResponse 101 [" + text + "]", secure.next());
    wss.close();
    tls.stop(1000);
  }

  @Test
  public void fragmentedMessageArrivesWholeAndFailedWriteThrows() throws Exception {
    Events events = new Events();
    WebSocketRequest ws = new WebSocketRequest(base + "/chat", -1, events);
    ws.connect();
    ws.write("fragments please");
    assertEquals("onResponse 101 [first half, second half]", events.next());
    ws.sc.close(); // the socket fails under the request
    try {
      ws.write("lost");
      fail("a write on a failed socket reported success");
    } catch (IOException expected) {
    }
  }

  @Test
  public void serverCloseIsResponseError() throws Exception {
    received.clear();
    Events events = new Events();
    WebSocketRequest ws = new WebSocketRequest(base + "/chat", -1, events);
    ws.connect();
    ws.write("close please");
    // The server's close frame reaches the listener as onResponseError, still carrying code 101
    // and no chunk.
    assertEquals("onResponseError 101", events.until("onResponseError"));
  }

  @Test
  public void refusedUpgradeIsConnectError() throws Exception {
    Events events = new Events();
    new WebSocketRequest(base + "/refused", -1, events).connect();
    // The handshake refused for "/refused" surfaces as a connect error, not a response error.
    assertEquals("onConnectError", events.next());
  }
}
