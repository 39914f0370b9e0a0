/*
 * Stand-in for a WMS server's WCP endpoint. It is not the real server: it takes the WebSocket
 * connections of WCP pools (the query that WCPBIOClientConn.connect builds, with the access token
 * the admin server stand-in issued for the API; any other token is refused at the handshake),
 * reads and writes packets with the project's own WCPPacketizer, acks data and requests, keeps
 * the data it got per pool, answers requests through its own servlets (unknown uri: 404) and
 * takes cb-responses. Its servlets:
 *   standin/echo   200 with the request's data
 *   standin/delay  answers after the request's "ms" parameter, in milliseconds
 *   standin/push   pushes a packet to a connection of the pool given as "pool" (default: the
 *                  asking pool): "type" notify or meta (payload "data", meta type "payloadtype",
 *                  1 by default), control ("payloadtype" 1 pause, 2 resume, 3 start, 5 redirect or
 *                  6 add connection to "redirectip"), cbrequest (a request to the client's
 *                  servlet "uri" with "data"; answers with the cb-response it gets back) or drop
 *                  (answers, then closes the pool's connections).
 * It also serves the servlets of the callback engine stand-in (CallbackEngineStandIn).
 */
package standin;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPPacketizer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class WCPServerStandIn extends WebSocketServer {

    private final AdminServerStandIn admin;
    private final CallbackEngineStandIn callbackEngine = new CallbackEngineStandIn();
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong packetIds = new AtomicLong();
    private final ExecutorService servlets = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-wcp-servlet");
        t.setDaemon(true);
        return t;
    });
    /** Every connection accepted, in order: its query, "host", "path" and "state" (open/closed). */
    private final List<Map<String, String>> sessions = new CopyOnWriteArrayList<Map<String, String>>();
    private final Map<String, List<WCPPacket>> dataByPool = new ConcurrentHashMap<String, List<WCPPacket>>();
    private final Map<String, CompletableFuture<String>> cbResponses = new ConcurrentHashMap<String, CompletableFuture<String>>();

    public WCPServerStandIn(int port, AdminServerStandIn admin) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.admin = admin;
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /**
     * Accepts only the query's access token that the admin stand-in issued for its API.
     */
    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        String resource = request.getResourceDescriptor();
        int q = resource.indexOf('?');
        Map<String, String> session = new ConcurrentHashMap<String, String>();
        if (q >= 0) {
            for (String pair : resource.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        session.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (Exception e) {
                        throw new InvalidDataException(CloseFrame.PROTOCOL_ERROR, "bad query");
                    }
                }
            }
        }
        session.put("path", q >= 0 ? resource.substring(0, q) : resource);
        session.put("host", String.valueOf(request.getFieldValue("Host")));
        String source = session.getOrDefault("source", "");
        String prd = session.getOrDefault("prd", "");
        String api = source.endsWith("-" + prd) ? source.substring(0, source.length() - prd.length() - 1) : source;
        session.put("api", api);
        String issued = admin.getToken(api);
        String token = session.get("x-wcp-api-accesstoken");
        if (session.get("sid") == null || session.get("pname") == null || issued == null || !issued.equals(token)) {
            System.out.println("wcp refused " + session + " (token issued for " + api + ": " + issued + ")");
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "access token refused");
        }
        session.put("state", "connecting");
        conn.setAttachment(session);
        return builder;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> session = conn.getAttachment();
        session.put("state", "open");
        sessions.add(session);
        System.out.println("wcp open pool " + session.get("pname") + " sid " + session.get("sid") + " host " + session.get("host") + " context " + session.get("context") + " servingmode " + session.get("x-req-origin-servingmode"));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Map<String, String> session = conn.getAttachment();
        if (session != null) {
            session.put("state", "closed");
            System.out.println("wcp closed pool " + session.get("pname") + " sid " + session.get("sid") + " code " + code);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("wcp error " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        onMessage(conn, ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        Map<String, String> session = conn.getAttachment();
        String pool = session.get("pname");
        byte[] raw = new byte[bytes.remaining()];
        bytes.get(raw);
        WCPPacket packet;
        try {
            packet = WCPPacketizer.getDataFromPacket(raw);
        } catch (Exception e) {
            System.out.println("wcp bad packet from pool " + pool + ": " + e.getMessage());
            return;
        }
        String payLoad = new String(packet.getPayLoadData(), StandardCharsets.UTF_8);
        switch (packet.getPacketType()) {
            case 1:
                ack(conn, packet);
                dataByPool.computeIfAbsent(pool, p -> new CopyOnWriteArrayList<WCPPacket>()).add(packet);
                System.out.println("wcp data from pool " + pool + " type " + packet.getPayLoadType() + " header " + packet.getHeaderAsTable() + ": " + payLoad);
                break;
            case 7:
                ack(conn, packet);
                servlets.execute(() -> serve(conn, packet, payLoad));
                break;
            case 15: {
                String reqId = packet.getHeader("reqid");
                System.out.println("wcp cb-response from pool " + pool + " reqid " + reqId + ": " + payLoad);
                CompletableFuture<String> waiting = reqId == null ? null : cbResponses.remove(reqId);
                if (waiting != null) {
                    waiting.complete(payLoad);
                }
                break;
            }
            case 2:
                System.out.println("wcp ack from pool " + pool + " for packet " + packet.getPacketId() + " of type " + packet.getPayLoadType());
                break;
            default:
                System.out.println("wcp unexpected packet type " + packet.getPacketType() + " from pool " + pool);
        }
    }

    private void ack(WebSocket conn, WCPPacket packet) {
        WCPPacket ack = WCPPacketizer.getPacketFromData(packet.getPacketId(), 2, packet.getPacketType());
        ack.setNetInTime(packet.getNetInTime());
        conn.send(ack.getCompletePacketData());
    }

    private void serve(WebSocket conn, WCPPacket packet, String payLoad) {
        Map<String, String> session = conn.getAttachment();
        String code;
        String data;
        WCPRequest req = null;
        try {
            req = new WCPRequest((Hashtable<String, String>) HttpDataWraper.getObject(payLoad));
            String uri = req.getURI();
            if ("standin/echo".equals(uri)) {
                code = "200";
                data = req.getData();
            } else if ("standin/delay".equals(uri)) {
                long ms = Long.parseLong(req.getParam("ms"));
                Thread.sleep(ms);
                code = "200";
                data = "answered after " + ms + " ms";
            } else if ("standin/push".equals(uri)) {
                String pool = req.getParam("pool") != null ? req.getParam("pool") : session.get("pname");
                String[] answer = push(pool, req.getParam("type"), req.getParameters(), req.getData());
                code = answer[0];
                data = answer[1];
            } else if (callbackEngine.serves(uri)) {
                String[] answer = callbackEngine.serve(this, session.get("pname"), req);
                code = answer[0];
                data = answer[1];
            } else {
                code = "404";
                data = "no servlet for uri " + uri;
            }
        } catch (Exception e) {
            code = "500";
            data = String.valueOf(e);
        }
        System.out.println("wcp request from pool " + session.get("pname") + " uri " + (req == null ? null : req.getURI()) + " -> " + code + " " + data);
        Hashtable<String, String> answer = new Hashtable<String, String>();
        answer.put("code", code);
        if (data != null) {
            answer.put("data", data);
        }
        Hashtable<String, String> header = new Hashtable<String, String>();
        header.put("reqid", packet.getHeader("reqid"));
        send(conn, 8, 0, header, HttpDataWraper.getString(answer));
        if (req != null && "standin/push".equals(req.getURI()) && "drop".equals(req.getParam("type")) && "200".equals(code)) {
            drop(req.getParam("pool") != null ? req.getParam("pool") : session.get("pname"));
        }
    }

    /**
     * Pushes a packet of the type to the pool, as standin/push describes.
     *
     * @return the response code and data for the asking request
     */
    public String[] push(String pool, String type, Map<String, String> params, String data) throws Exception {
        List<WebSocket> conns = openConnections(pool);
        if (conns.isEmpty()) {
            return new String[]{"404", "no connection of pool " + pool};
        }
        WebSocket conn = conns.get(0);
        int payLoadType = params.containsKey("payloadtype") ? Integer.parseInt(params.get("payloadtype")) : 1;
        Hashtable<String, String> header = new Hashtable<String, String>();
        if ("notify".equals(type)) {
            send(conn, 4, 0, header, data);
        } else if ("meta".equals(type)) {
            send(conn, 3, payLoadType, header, data);
        } else if ("control".equals(type)) {
            if (params.containsKey("redirectip")) {
                header.put("redirectip", params.get("redirectip"));
            }
            send(conn, 5, payLoadType, header, data);
        } else if ("cbrequest".equals(type)) {
            String reqId = "standin-" + packetIds.incrementAndGet();
            WCPRequest cbReq = new WCPRequest(params.get("uri"), null, null, data);
            CompletableFuture<String> waiting = new CompletableFuture<String>();
            cbResponses.put(reqId, waiting);
            header.put("reqid", reqId);
            send(conn, 14, 0, header, cbReq.getReqAsData());
            try {
                return new String[]{"200", waiting.get(10, TimeUnit.SECONDS)};
            } catch (Exception e) {
                cbResponses.remove(reqId);
                return new String[]{"504", "no cb-response for " + reqId};
            }
        } else if ("drop".equals(type)) {
            // serve drops them once this answer is sent
            return new String[]{"200", "dropping " + conns.size() + " connection(s) of pool " + pool};
        } else {
            return new String[]{"400", "unknown push type " + type};
        }
        return new String[]{"200", "pushed " + type + " to pool " + pool};
    }

    /**
     * Closes the pool's connections from this side.
     */
    public void drop(String pool) {
        for (WebSocket conn : openConnections(pool)) {
            conn.close(CloseFrame.GOING_AWAY, "dropped by the stand-in");
        }
    }

    public CallbackEngineStandIn getCallbackEngine() {
        return callbackEngine;
    }

    /**
     * The data packets got from the pool, in order.
     */
    public List<WCPPacket> getData(String pool) {
        List<WCPPacket> data = dataByPool.get(pool);
        return data == null ? new ArrayList<WCPPacket>() : new ArrayList<WCPPacket>(data);
    }

    /**
     * The connections the pool opened, in order: query parameters, "host", "path" and "state".
     */
    public List<Map<String, String>> getSessions(String pool) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map<String, String> session : sessions) {
            if (pool.equals(session.get("pname"))) {
                list.add(session);
            }
        }
        return list;
    }

    private List<WebSocket> openConnections(String pool) {
        List<WebSocket> list = new ArrayList<WebSocket>();
        for (WebSocket conn : getConnections()) {
            Map<String, String> session = conn.getAttachment();
            if (conn.isOpen() && session != null && pool != null && pool.equals(session.get("pname"))) {
                list.add(conn);
            }
        }
        list.sort((a, b) -> sessions.indexOf(a.<Map<String, String>>getAttachment()) - sessions.indexOf(b.<Map<String, String>>getAttachment()));
        return list;
    }

    private void send(WebSocket conn, int packetType, int payLoadType, Hashtable<String, String> header, String data) {
        WCPPacket packet = WCPPacketizer.getPacketFromData(packetIds.incrementAndGet(), packetType, 0L, header, payLoadType, data == null ? null : data.getBytes(StandardCharsets.UTF_8));
        packet.setNetInTime(System.currentTimeMillis());
        conn.send(packet.getCompletePacketData());
    }
}
