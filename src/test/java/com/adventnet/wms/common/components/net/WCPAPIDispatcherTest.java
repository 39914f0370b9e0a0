/*
 * Runs WCPAPIDispatcher end to end against local admin, WCP and stats servers started once for the
 * class. The admin server hands out seeds and access tokens, the WCP server records sessions and
 * packets and can push packets to a pool, and the stats server keeps the lines it receives. Each
 * test makes a pool of its own, waits for an open session, then drives data, requests, pushes and
 * control packets through it. Listeners registered at startup write to one shared events queue,
 * which the tests read in turn.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.components.net.callback.WCPCBListener;
import com.adventnet.wms.common.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.servlet.WCPServlet;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPSecurityProvider;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.AdminServerStandIn;
import standin.StatsServerStandIn;
import standin.WCPServerStandIn;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

public class WCPAPIDispatcherTest {

    /**
     * Shared by every test, so each test uses its own pool name to keep sessions and data apart.
     */
    private static StatsServerStandIn stats;
    private static AdminServerStandIn admin;
    private static WCPServerStandIn wcp;
    /**
     * Filled by the context and meta listeners of all pools; tests poll or remove the entries they
     * expect.
     */
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /**
     * Answers cbrequest pushes for the URI test/greet with the request data and the caller's
     * address; loadServlets is given it by class name.
     */
    public static class GreetServlet implements WCPServlet {
        @Override
        public void service(WCPRequest req, WCPResponse res) throws Exception {
            res.setResponseData("hi " + req.getData() + " from " + req.getRemoteIp());
            res.sendResponse();
        }
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The servers are made with port 0 and their real ports are read back with getPort.
        stats = new StatsServerStandIn(0);
        admin = new AdminServerStandIn(0, "127.0.0.1");
        wcp = new WCPServerStandIn(0, admin);
        // The WCP port, signature and stats seed list are all set before initialize is called.
        System.setProperty("wms.wcp.port", Integer.toString(wcp.getPort()));
        System.setProperty("wms.wcp.iscsign", "test-signature");
        StatsConf.setSeedList(new ArrayList<String>(Collections.singletonList("127.0.0.1:" + stats.getPort())));
        assertTrue(WCPAPIDispatcher.initialize());
        // Pools below are made with context ctx, so their notify and error events arrive here.
        WCPAPIDispatcher.registerCBListener("ctx", new WCPCBListener() {
            public void onNotify(String source, String ip, String data) {
                events.add("notify " + source + " " + ip + " " + data);
            }

            public void onError(String poolName, int packetType, String data, String errorMsg) {
                events.add("error " + poolName);
            }
        });
        // Registered under testapi, the API of the pools made through pool.
        WCPAPIDispatcher.registerMetaListener("testapi", (pool, ip, type, data) -> events.add("meta " + pool + " " + ip + " " + type + " " + data));
        Properties servlets = new Properties();
        servlets.setProperty("test/greet", GreetServlet.class.getName());
        assertTrue(WCPAPIDispatcher.loadServlets(servlets));
    }

    /**
     * Polls the condition every 20 ms and fails the test, naming what was awaited, once 10 s have
     * passed.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static long openSessions(String pool) {
        // Closed sessions stay in the server's list, so only sessions in state open are counted.
        return wcp.getSessions(pool).stream().filter(s -> "open".equals(s.get("state"))).count();
    }

    /** A pool of testapi from the admin stand-in's seeds, once connected. */
    private static void pool(String name) throws Exception {
        // The admin host:port and b1 make the pool fetch its seeds and token from the admin
        // server; waiting for exactly one open session assumes a single seed.
        WCPAPIDispatcher.createWCPConnPool(name, "ctx", "prd1", "testapi", "127.0.0.1:" + admin.getPort(), "b1");
        await(name + " to connect", () -> openSessions(name) == 1);
    }

    /**
     * Asks the WCP server, through its standin/push URI, to push a packet of the given type to the
     * pool. params are name, value pairs, so an odd count throws on the last index.
     */
    private static WCPResponse push(String pool, String type, String data, String... params) throws Exception {
        WCPRequest req = new WCPRequest("standin/push");
        req.addParam("type", type);
        for (int i = 0; i < params.length; i += 2) {
            req.addParam(params[i], params[i + 1]);
        }
        req.setData(data);
        // Waits up to 10 s for the answer and fails unless it is 200.
        WCPResponse res = WCPAPIDispatcher.sendRequest(pool, req, null).get(10, TimeUnit.SECONDS);
        assertEquals("200", res.getResponseCode());
        return res;
    }

    private static boolean acked(String pool, int count) {
        // Looks first at the live wcp_clientdata counters, whose keys are lists of tag values and
        // whose first value is the count.
        for (Object entry : StatsDB.getStats("wcp_clientdata").entrySet()) {
            List<?> key = (List<?>) ((Map.Entry<?, ?>) entry).getKey();
            List<?> values = (List<?>) ((Map.Entry<?, ?>) entry).getValue();
            // The count must match exactly: 3 acks for 3 packets, not at least 3.
            if (key.containsAll(Arrays.asList(pool, "data", "ack_received")) && ((Number) values.get(0)).intValue() == count) {
                return true;
            }
        }
        // once collected, the sums are in the lines the stats stand-in got
        return stats.getLines("qos_wcp_api").stream().anyMatch(l -> l.contains("poolname=" + pool + ",") && l.contains("packet_type=data,communication=ack_received") && l.contains("count=" + count + "i"));
    }

    @Test
    public void dataFromAdminSeedsReachesServerAndIsAcked() throws Exception {
        // Set before the pool is made, so the session header carries the serving mode ro.
        assertTrue(WCPAPIDispatcher.setServingMode("testapi", "ro"));
        pool("p-data");
        assertEquals(Collections.singletonList("127.0.0.1"), WCPAPIDispatcher.getSeedsList("p-data"));
        Map<String, String> session = wcp.getSessions("p-data").get(0);
        assertEquals(admin.getToken("testapi"), session.get("x-wcp-api-accesstoken"));
        assertEquals("ro", session.get("x-req-origin-servingmode"));
        assertEquals("ctx", session.get("context"));

        Hashtable<String, String> header = new Hashtable<String, String>();
        header.put("x-h", "v");
        // Three forms of sendData: payload type 3 with a routing key, a routing key list, and
        // extra headers. The server's packets are checked in the same order.
        WCPAPIDispatcher.sendData("p-data", 3, "one", "rk");
        WCPAPIDispatcher.sendData("p-data", 0, "two", new ArrayList<String>(Arrays.asList("a", "b")));
        WCPAPIDispatcher.sendData("p-data", 0, "three", header);
        await("data", () -> wcp.getData("p-data").size() == 3);
        List<WCPPacket> got = wcp.getData("p-data");
        assertEquals("one", new String(got.get(0).getPayLoadData(), "UTF-8"));
        assertEquals(3, got.get(0).getPayLoadType());
        assertEquals("rk", got.get(0).getHeader("rkey"));
        // The list arrives as a JSON array in the rkeys header.
        assertEquals("[\"a\",\"b\"]", got.get(1).getHeader("rkeys"));
        assertEquals("v", got.get(2).getHeader("x-h"));
        // Each of the three packets must be acknowledged and counted in the stats.
        await("acks", () -> acked("p-data", 3));
    }

    @Test
    public void seedsAndTokenFromAdminThenFromSecurityProvider() throws Exception {
        // The full form, with the admin address, makes adminapi fetch its token from the admin
        // server.
        WCPAPIDispatcher.createWCPConnPool("p-admin", "ctx", "prd1", "adminapi", "127.0.0.1:" + admin.getPort(), "b1");
        await("admin pool", () -> openSessions("p-admin") == 1);
        assertNotNull(admin.getToken("adminapi"));

        // an admin server answering an error status gives no token
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", ex -> {
            // The length 11 matches the eleven bytes of "unavailable".
            ex.sendResponseHeaders(503, 11);
            ex.getResponseBody().write("unavailable".getBytes("UTF-8"));
            ex.close();
        });
        down.start();
        WCPAdminUtil.registerSecurity("downapi", "127.0.0.1:" + down.getAddress().getPort(), "b1");
        // A 503 answer makes the token update fail and leaves no token stored for downapi.
        assertFalse(WCPAdminUtil.updateAccessToken("downapi"));
        assertNull(WCPConfManager.getAccessToken("downapi", true));
        down.stop(0);

        List<String> asked = new ArrayList<String>();
        // The provider records each call so the order of the seeds and token requests can be
        // checked.
        assertTrue(WCPAdminUtil.registerInternalSeedsProvider(new WCPSecurityProvider() {
            public String getAccessToken(String apiName, String prd) {
                asked.add("token " + apiName + " " + prd);
                return admin.issueToken(apiName);
            }

            public List<String> getSeedsList(String apiName, String prd) {
                asked.add("seeds " + apiName + " " + prd);
                return new ArrayList<String>(Collections.singletonList("127.0.0.1"));
            }
        }));
        // With no admin address given, the pool gets its seeds and token from the registered
        // provider, passing the product prd2.
        WCPAPIDispatcher.createWCPConnPool("p-provider", "ctx", "prd2", "provapi");
        await("provider pool", () -> openSessions("p-provider") == 1);
        // Seeds are asked for before the token, once each.
        assertEquals(Arrays.asList("seeds provapi prd2", "token provapi prd2"), asked);
        assertEquals(admin.getToken("provapi"), wcp.getSessions("p-provider").get(0).get("x-wcp-api-accesstoken"));
    }

    @Test
    public void requestAnsweredThroughFutureAndListener() throws Exception {
        pool("p-req");
        WCPAPIDispatcher.setResponseHandlerPoolSize("p-req", 4, 8);
        BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        WCPResponseCBListener listener = new WCPResponseCBListener() {
            public void onResponse(WCPRequest req, WCPResponse res) {
                answers.add("ok " + req.getURI() + " " + res.getResponseData());
            }

            public void onError(WCPRequest req, WCPResponse res) {
                answers.add("error " + req.getURI() + " " + res.getResponseCode());
            }
        };
        WCPRequest echo = new WCPRequest("standin/echo");
        echo.setData("ping");
        // get with no timeout blocks until the answer arrives; the listener is called as well, so
        // both routes are checked.
        WCPResponse res = WCPAPIDispatcher.sendRequest("p-req", echo, listener).get();
        assertEquals("200", res.getResponseCode());
        assertEquals("ping", res.getResponseData());
        assertEquals("ok standin/echo ping", answers.poll(5, TimeUnit.SECONDS));

        // The returned future is ignored; the 404 for an unknown servlet arrives through onError.
        WCPAPIDispatcher.sendRequest("p-req", new WCPRequest("no/such/servlet"), listener);
        assertEquals("error no/such/servlet 404", answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void requestTimingOutGets408() throws Exception {
        pool("p-timeout");
        BlockingQueue<WCPResponse> errors = new LinkedBlockingQueue<WCPResponse>();
        WCPRequest slow = new WCPRequest("standin/delay");
        // The server waits 4000 ms before answering, and the test expects the timeout of 1 to end
        // the request first.
        slow.addParam("ms", "4000");
        slow.setTimeOut(1);
        WCPFuture future = WCPAPIDispatcher.sendRequest("p-timeout", slow, new WCPResponseCBListener() {
            public void onResponse(WCPRequest req, WCPResponse res) {
            }

            public void onError(WCPRequest req, WCPResponse res) {
                errors.add(res);
            }
        });
        // Request ids have the form pool@reqId@expiryTime; the id stays valid and unexpired until
        // the timeout fires.
        String id = "p-timeout@" + slow.getReqId() + "@" + slow.getExpiryTime();
        assertTrue(WCPAPIDispatcher.isValidRequest(id));
        assertFalse(WCPAPIDispatcher.isWCPReqExpired(id));
        WCPResponse res = errors.poll(5, TimeUnit.SECONDS);
        assertEquals("408", res.getResponseCode());
        // The future gives back the same 408 object the listener got, without waiting for the
        // server's late answer.
        assertSame(res, future.get(1, TimeUnit.SECONDS));
        assertTrue(WCPAPIDispatcher.isWCPReqExpired(id));
        assertFalse(WCPAPIDispatcher.isValidRequest(id));
        // ids that cannot be read count as expired and invalid
        assertTrue(WCPAPIDispatcher.isWCPReqExpired("p-timeout@1"));
        assertFalse(WCPAPIDispatcher.isValidRequest("p-timeout@1@x"));
    }

    @Test
    public void responseSetBetweenGetsCheckAndItsWaitEndsGet() throws Exception {
        // The initializer block runs on the test thread, which therefore holds the future's lock
        // while the getter thread calls get.
        WCPFuture future = new WCPFuture(new WCPRequest("standin/echo"), null, null, "p-race") {
            { lock.lock(); } // the test thread holds the lock, so get stops after its check

            @Override
            public void setResponse(WCPResponse res) {
                super.setResponse(res);
                lock.unlock();
            }
        };
        BlockingQueue<WCPResponse> got = new LinkedBlockingQueue<WCPResponse>();
        // get is given 30 s, longer than the 10 s poll below, so a get that misses the response
        // shows up as a failed poll.
        Thread getter = new Thread(() -> got.add(future.get(30, TimeUnit.SECONDS)));
        getter.start();
        // WAITING means the getter is blocked on the lock this thread holds, after its check for a
        // response.
        await("get to wait for the lock", () -> getter.getState() == Thread.State.WAITING);
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("code", "200");
        future.setResponse(new WCPResponse(ht));
        assertNotNull("get waited out its timeout", got.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void poolThatCannotBeMadeIsTheCallersError() throws Exception {
        // a data queue of size 0 cannot be made
        assertThrows(IllegalArgumentException.class, () -> WCPAPIDispatcher.createWCPConnPool("p-bad", "ctx", "prd1", "testapi", 0, 10));
        // The same sizes given through a config object are refused in the same way.
        assertThrows(IllegalArgumentException.class, () -> WCPAPIDispatcher.createWCPConnPool(new WCPClientConnPoolConfig("p-bad", "ctx", "prd1", "testapi", null, "b1", 0, 10, "/wcp", wcp.getPort(), 10, 3, true, false)));
        // A refused pool leaves no config behind under its name.
        assertNull(WCPAPIDispatcher.getConnPoolConfig("p-bad"));
    }

    @Test
    public void notifyReachesCBListener() throws Exception {
        pool("p-notify");
        WCPAPIDispatcher.setNotifyHandlerPoolSize("p-notify", 4, 8);
        push("p-notify", "notify", "news");
        // The listener gets the pool name as the source and the server address as the IP.
        assertEquals("notify p-notify 127.0.0.1 news", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void metaReachesMetaListener() throws Exception {
        pool("p-meta");
        // payloadtype 1 reaches the meta listener as the type, alongside the pool, IP and data.
        push("p-meta", "meta", "[\"127.0.0.1\"]", "payloadtype", "1");
        assertEquals("meta p-meta 127.0.0.1 1 [\"127.0.0.1\"]", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cbRequestServedByLoadedServletAnswersWithCBResponse() throws Exception {
        pool("p-cb");
        // The servlet's answer comes back as JSON with code and data; an unknown URI gives only
        // code 404.
        assertEquals("{\"code\":\"200\",\"data\":\"hi there from 127.0.0.1\"}", push("p-cb", "cbrequest", "there", "uri", "test/greet").getResponseData());
        assertEquals("{\"code\":\"404\"}", push("p-cb", "cbrequest", "x", "uri", "test/none").getResponseData());
    }

    @Test
    public void redirectOpensConnectionToNewAddress() throws Exception {
        pool("p-redirect");
        // A control packet of payload type 5 with redirectip localhost makes the pool open a new
        // connection to that host.
        push("p-redirect", "control", null, "payloadtype", "5", "redirectip", "localhost");
        await("redirected connection", () -> wcp.getSessions("p-redirect").stream().anyMatch(s -> s.get("host").startsWith("localhost:") && "open".equals(s.get("state"))));
        // Data sent after the redirect still reaches the server.
        WCPAPIDispatcher.sendData("p-redirect", "after redirect");
        await("data", () -> wcp.getData("p-redirect").size() == 1);
    }

    @Test
    public void pauseHoldsDataUntilResumeAndAFullQueueIsTheCallersError() throws Exception {
        // Set only while the pool is made, then cleared so later pools keep the default; a limit
        // of 2 packets fills the paused queue.
        System.setProperty("wms.wcp.maxdataperconn", "2");
        try {
            pool("p-pause");
        } finally {
            System.clearProperty("wms.wcp.maxdataperconn");
        }
        // Control payload type 1 pauses the pool, so data waits in its queue.
        push("p-pause", "control", null, "payloadtype", "1");
        Hashtable<String, String> header = new Hashtable<String, String>();
        for (int seq = 1; seq <= 2; seq++) {
            header.put("x-seq", "seq-" + seq);
            // The same header table is changed between sends, yet the packets carry seq-1 then
            // seq-2, so each send keeps the header values of its own call.
            WCPAPIDispatcher.sendData("p-pause", 0, "held", header);
        }
        String error = null;
        try {
            // The third packet goes past the limit of 2: the caller gets an exception and the
            // context listener an error for p-pause.
            WCPAPIDispatcher.sendData("p-pause", "one too many");
        } catch (Exception e) {
            error = e.getMessage();
        }
        // remove takes the event out of the shared queue, so later tests do not see it.
        await("listener told of the full queue", () -> events.remove("error p-pause"));
        assertTrue("the caller's error: " + error, error != null && error.startsWith("WCP queue full"));
        // Half a second with no data at the server shows that the paused queue is holding both
        // packets.
        Thread.sleep(500);
        assertTrue(wcp.getData("p-pause").isEmpty());
        assertEquals(2, WCPAPIDispatcher.getWCPQStats("p-pause"));

        // the pool's requests wait in the paused queue too, so the server pushes the resume itself
        wcp.push("p-pause", "control", Collections.singletonMap("payloadtype", "2"), null);
        await("data after resume", () -> wcp.getData("p-pause").size() == 2);
        assertEquals("seq-1", wcp.getData("p-pause").get(0).getHeader("x-seq"));
        assertEquals("seq-2", wcp.getData("p-pause").get(1).getHeader("x-seq"));
        // The caller's table is left as the test last set it.
        assertEquals(Collections.singletonMap("x-seq", "seq-2"), header);
    }

    @Test
    public void reconnectsAfterServerDropsConnection() throws Exception {
        pool("p-drop");
        String sid = wcp.getSessions("p-drop").get(0).get("sid");
        // After the server drops the session the pool reconnects, so two sessions are listed, one
        // of them open, and both share the same sid.
        wcp.drop("p-drop");
        await("reconnect", () -> wcp.getSessions("p-drop").size() == 2 && openSessions("p-drop") == 1);
        assertEquals(sid, wcp.getSessions("p-drop").get(1).get("sid"));
        WCPAPIDispatcher.sendData("p-drop", "after reconnect");
        await("data", () -> wcp.getData("p-drop").size() == 1);
    }

    @Test
    public void dataOverMaximumSizeOrToUnknownPoolRefused() throws Exception {
        pool("p-size");
        System.setProperty("wms.wcp.maxdatasize", "10");
        try {
            // Eleven characters go past the limit of 10 set just above.
            WCPAPIDispatcher.sendData("p-size", "01234567890");
            fail("data over the maximum size was sent");
        } catch (Exception e) {
            assertEquals("Data Size Exceeds", e.getMessage());
        } finally {
            System.clearProperty("wms.wcp.maxdatasize");
        }
        // With the limit cleared, the same pool still sends.
        WCPAPIDispatcher.sendData("p-size", "0123456789");
        await("data", () -> wcp.getData("p-size").size() == 1);
        try {
            // A pool name that was never created is refused with WCPConnPool Not Initialized.
            WCPAPIDispatcher.sendData("no-such-pool", "data");
            fail("data sent to an unknown pool");
        } catch (Exception e) {
            assertEquals("WCPConnPool Not Initialized", e.getMessage());
        }
    }

    @Test
    public void seedListChangesOpenAndCloseConnections() throws Exception {
        pool("p-seeds");
        // The duplicate localhost counts once, so two seeds give two open sessions.
        WCPAPIDispatcher.setSeedList("p-seeds", Arrays.asList("127.0.0.1", "localhost", "localhost"));
        await("second seed", () -> openSessions("p-seeds") == 2);
        WCPAPIDispatcher.setSeedList("p-seeds", Collections.singletonList("localhost"));
        await("first seed closed", () -> openSessions("p-seeds") == 1);
        assertTrue(wcp.getSessions("p-seeds").stream().anyMatch(s -> s.get("host").startsWith("localhost:") && "open".equals(s.get("state"))));
        assertEquals(Collections.singletonList("localhost"), WCPAPIDispatcher.getSeedsList("p-seeds"));
        try {
            // An empty list is refused and leaves the current connection open.
            WCPAPIDispatcher.setSeedList("p-seeds", new ArrayList<String>());
            fail("empty seeds accepted");
        } catch (Exception e) {
            assertEquals(1, openSessions("p-seeds"));
        }
    }
}
