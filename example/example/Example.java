/*
 * A short example of the library against the stand-in program (see README): a WCP pool sends data
 * and a request, and a service callback listener answers an event that the callback engine
 * dispatches. Arguments: the admin server's and the stats server's host:port. Settings: the WCP
 * port (wms.wcp.port) and the ISC signature (wms.wcp.iscsign), as system properties.
 */
package example;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsService;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.service.callback.AbsServiceCBListener;
import com.adventnet.wms.common.service.callback.ServiceCBManager;
import com.adventnet.wms.common.service.callback.ServiceCBResponse;
import com.adventnet.wms.common.service.callback.WMSServiceCBConstants;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class Example {

    public static void main(String[] args) throws Exception {
        String admin = args.length > 0 ? args[0] : "127.0.0.1:8095";
        String statsServer = args.length > 1 ? args[1] : "127.0.0.1:8086";
        // The stats server becomes the only entry of a mutable ArrayList copy of the singleton
        // list.
        StatsConf.setSeedList(new ArrayList<String>(Collections.singletonList(statsServer)));
        WCPAPIDispatcher.initialize();

        // The pool has to exist before sendData and sendRequest name it below.
        WCPAPIDispatcher.createWCPConnPool("example-pool", "example-context", "exampleprd", "exampleapi", admin, "example-build");
        WCPAPIDispatcher.sendData("example-pool", 1, "hello from the example");
        System.out.println("sent data to the pool's seeds " + WCPAPIDispatcher.getSeedsList("example-pool"));

        WCPRequest echo = new WCPRequest("standin/echo");
        echo.setData("ping from the example");
        // No listener is given, so the answer is read from the returned future, waiting at most 10
        // seconds.
        WCPResponse answer = WCPAPIDispatcher.sendRequest("example-pool", echo, null).get(10, TimeUnit.SECONDS);
        System.out.println("request standin/echo answered " + answer.getResponseCode() + ": " + answer.getResponseData());

        System.setProperty("scbn.adminurl", admin);
        // This listener is registered for product exampleprd, category WMS and name "chat", the
        // same values the event below carries.
        ServiceCBManager.registerListener("WMS", new AbsServiceCBListener(new WmsService("exampleprd"), WMSServiceCBConstants.Category.WMS, "chat", 2) {
            @Override
            public void handle(WMSServiceCBEvent event, ServiceCBResponse response) {
                System.out.println("listener " + event.getEngine() + " got event data " + event.getDataAsTable());
                // Echoes the event's text with a prefix, for example "done: a message for the chat
                // listener".
                response.setResponseData("done: " + event.getData("text"));
            }
        });

        WMSServiceCBEvent event = new WMSServiceCBEvent("wmsapi", "exampleprd", "WMS", "chat");
        event.putData("text", "a message for the chat listener");
        WCPRequest dispatch = new WCPRequest("standin/dispatchservicecb");
        // HttpDataWraper.getString passes a String through unchanged and writes a Map or
        // Collection as JSON text.
        dispatch.setData(HttpDataWraper.getString(event.wrap()));
        // This request goes through the pool named wmsapi-servicecb, not example-pool.
        WCPResponse engineAnswer = WCPAPIDispatcher.sendRequest("wmsapi-servicecb", dispatch, null).get(10, TimeUnit.SECONDS);
        System.out.println("callback engine got " + engineAnswer.getResponseCode() + ": " + engineAnswer.getResponseData());
        // System.exit ends the process even while non-daemon threads are still running.
        System.exit(0);
    }
}
