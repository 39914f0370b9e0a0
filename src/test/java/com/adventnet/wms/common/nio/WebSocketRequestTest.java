package com.adventnet.wms.common.nio;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.HandshakeBuilder;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketRequestTest {
  private static WebSocketServer server;
  private static String base;
  /** what the server got: "open /path", "text ...", "binary ...", "close code" */
  private static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

  /**
   * Answers the upgrade with "Connection: Upgrade" as RFC 6455 shows it (the library's own draft
   * echoes the request's Connection header, which here also holds the client's keep-alive).
   */
  static class UpgradeDraft extends Draft_6455 {
    public HandshakeBuilder postProcessHandshakeResponseAsServer(ClientHandshake request,
        ServerHandshakeBuilder response) throws InvalidHandshakeException {
      super.postProcessHandshakeResponseAsServer(request, response);
      response.put("Connection", "Upgrade");
      return response;
    }

    public Draft copyInstance() {
      return new UpgradeDraft();
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    final CountDownLatch started = new CountDownLatch(1);
    server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0),
        Collections.<Draft>singletonList(new UpgradeDraft())) {
      public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
          ClientHandshake request) throws InvalidDataException {
        if (request.getResourceDescriptor().startsWith("/refused")) {
          throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "refused");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
      }

      public void onOpen(WebSocket conn, ClientHandshake handshake) {
        received.add("open " + handshake.getResourceDescriptor());
      }

      public void onMessage(WebSocket conn, String message) {
        received.add("text " + message);
        if (message.equals("close please")) {
          conn.close(CloseFrame.NORMAL, "bye");
        } else {
          conn.send("echo " + message);
        }
      }

      public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] b = new byte[message.remaining()];
        message.get(b);
        received.add("binary " + new String(b));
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
    server.setReuseAddr(true);
    server.start();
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
    assertEquals("onResponse 101 [echo hello]", events.next());

    StringBuilder longText = new StringBuilder();
    for (int i = 0; i < 300; i++) {
      longText.append((char) ('a' + i % 26));
    }
    ws.write(longText.toString()); // 16-bit length form
    assertEquals("text " + longText, serverGot());
    assertEquals("onResponse 101 [echo " + longText + "]", events.next());

    ws.write("binary".getBytes());
    assertEquals("binary binary", serverGot());
    assertEquals("onResponse 101 [yranib]", events.next());

    ws.doPing(); // what the ping tracker does at each ping interval
    assertEquals("text -", serverGot());
    assertEquals("onResponse 101 [echo -]", events.next());

    ws.close();
    assertEquals("close " + CloseFrame.NORMAL, serverGot());
  }

  @Test
  public void serverCloseIsResponseError() throws Exception {
    received.clear();
    Events events = new Events();
    WebSocketRequest ws = new WebSocketRequest(base + "/chat", -1, events);
    ws.connect();
    ws.write("close please");
    assertEquals("onResponseError 101", events.until("onResponseError"));
  }

  @Test
  public void refusedUpgradeIsConnectError() throws Exception {
    Events events = new Events();
    new WebSocketRequest(base + "/refused", -1, events).connect();
    assertEquals("onConnectError", events.next());
  }
}
