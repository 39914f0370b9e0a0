/*
 * Drives ServiceCBManager against local servers: a stats server, an admin server that hands out
 * the WCP seed and an access token, and a WCP server whose callback engine records registrations
 * and forwards events to the registered pool. Setup points the wms.wcp and scbn system properties
 * and StatsConf's seed list at those servers, so it must run before any registration. The main
 * test registers listeners, dispatches events through the engine, and checks answers, stats, the
 * renewal thread count and unregistration in read-only mode. The second test checks that a wrapped
 * event rebuilds with the same fields.
 */
package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsService;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.AdminServerStandIn;
import standin.StatsServerStandIn;
import standin.WCPServerStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServiceCBManagerTest {

    /**
     * The WCP pool through which the dispatch requests in this test are sent.
     */
    private static final String POOL = "wmsapi-servicecb";
    private static WCPServerStandIn wcp;

    /**
     * Listener in category WMS for service prd1; handle answers 202 with the event's text and
     * engine name, or throws when the listener is named "failing".
     */
    private static class ChatListener extends AbsServiceCBListener {
        ChatListener(String name) {
            super(new WmsService("prd1"), WMSServiceCBConstants.Category.WMS, name, 2);
        }

        @Override
        public void handle(WMSServiceCBEvent event, ServiceCBResponse response) {
            // The name "failing" makes handle throw, so the manager's error answer can be checked.
            if ("failing".equals(getListener())) {
                throw new IllegalStateException("listener failed");
            }
            response.setResponseCode("202");
            // Echoes the text and engine name so the dispatch result shows which listener handled
            // which event.
            response.setResponseData("handled " + event.getData("text") + " for " + event.getEngine());
        }
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Every server uses port 0, so each binds a free port and the test reads it back.
        StatsServerStandIn stats = new StatsServerStandIn(0);
        AdminServerStandIn admin = new AdminServerStandIn(0, "127.0.0.1");
        // The WCP server is given the admin server, and it accepts only the token that the admin
        // server issued.
        wcp = new WCPServerStandIn(0, admin);
        System.setProperty("wms.wcp.port", Integer.toString(wcp.getPort()));
        // A non-empty signature is all the admin server checks.
        System.setProperty("wms.wcp.iscsign", "test-signature");
        System.setProperty("scbn.adminurl", "127.0.0.1:" + admin.getPort());
        StatsConf.setSeedList(new ArrayList<String>(Collections.singletonList("127.0.0.1:" + stats.getPort())));
    }

    /**
     * Builds an event for the listener under API wmsapi, service prd1 and category WMS, carrying
     * text "hello", and wraps it into the string sent as WCP data.
     */
    private static String event(String listener) {
        WMSServiceCBEvent event = new WMSServiceCBEvent("wmsapi", "prd1", "WMS", listener);
        event.putData("text", "hello");
        return HttpDataWraper.getString(event.wrap());
    }

    /** Has the callback engine stand-in dispatch the event, as another API would. */
    private static WCPResponse dispatch(String listener) throws Exception {
        WCPRequest req = new WCPRequest("standin/dispatchservicecb");
        req.setData(event(listener));
        // Waits up to 10 s; the engine forwards the event to the pool registered for
        // WMS.<listener> and answers with the code and data of the listener's response.
        return WCPAPIDispatcher.sendRequest(POOL, req, null).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void registeredListenerAnswersDispatchedEvents() throws Exception {
        // read-only first, as in a process started with app.readonly.mode=true
        ServiceCBManager.registerListener("WMS", new ChatListener("chat"), true);
        ChatListener chat = new ChatListener("chat");
        // Registering with read-only false registers engine name WMS.chat, which is category plus
        // "." plus listener name.
        ServiceCBManager.registerListener("WMS", chat, false);
        assertTrue(wcp.getCallbackEngine().isRegistered("WMS.chat"));
        assertTrue("registration time kept", chat.getLastRegisteredTime() > 0);

        WCPResponse answer = dispatch("chat");
        assertEquals("202", answer.getResponseCode());
        assertEquals("handled hello for WMS.chat", answer.getResponseData());
        assertTrue("arrival counted", StatsDB.getStats("scn_api_in_stats").toString().contains("chat"));
        assertTrue(chat.getLastProcessedTime() > 0);

        ServiceCBManager.registerListener("WMS", new ChatListener("failing"), false);
        assertEquals("a listener that throws answers 500", "500", dispatch("failing").getResponseCode());
        // Counts live threads of the nested AutoRenewal class; three listeners have been
        // registered, yet exactly one must exist for the API.
        long renewalThreads = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("ServiceCBManager$AutoRenewal")).count();
        assertEquals("one renewal thread for the API", 1, renewalThreads);

        // The cb-request is pushed straight to the pool because the engine itself would answer 404
        // for a name with no subscriber; the client's own answer must carry code 501.
        String[] sent = wcp.push(POOL, "cbrequest", Collections.singletonMap("uri", WMSServiceCBConstants.SERVICE_CB_API_SERVLET_URL), event("nobody"));
        assertEquals("an engine name with no listener answers 501", "501", ((Hashtable) HttpDataWraper.getObject(sent[1])).get("code"));

        // Registering with read-only true sends an unregister for WMS.chat.
        ServiceCBManager.registerListener("WMS", new ChatListener("chat"), true);
        assertFalse("read-only mode unregisters", wcp.getCallbackEngine().isRegistered("WMS.chat"));
    }

    @Test
    public void eventWrapsAndRebuilds() {
        WMSServiceCBEvent event = new WMSServiceCBEvent("wmsapi", "prd1", "WMS", "chat");
        event.setNfid("n1");
        event.enableResponse();
        event.putData("text", "hello");
        // Round trip: wrap, then the string form, then the Hashtable constructor.
        WMSServiceCBEvent rebuilt = new WMSServiceCBEvent((Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(event.wrap())));
        assertEquals("WMS.chat", rebuilt.getEngine());
        // The SCN key joins API, service, category and listener with hyphens, and the WCP API name
        // joins API and service.
        assertEquals("wmsapi-prd1-WMS-chat", rebuilt.getSCNRkey());
        assertEquals("wmsapi-prd1", rebuilt.getAPINameForWCP());
        assertEquals("n1", rebuilt.getNfid());
        // isResponseEnabled returns the string "true", not a boolean.
        assertEquals("true", rebuilt.isResponseEnabled());
        assertEquals("hello", rebuilt.getData("text"));
        // ctime is carried over from the original event, not reset when the event is rebuilt.
        assertEquals(event.wrap().get("ctime"), rebuilt.wrap().get("ctime"));
    }
}
