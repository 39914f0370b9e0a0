/*
 * Stand-in for the callback engine behind a WMS server's WCP endpoint. It is not the real engine:
 * its servlet scn/registerservicecb takes the subscribers of "cbsubscriber" (opr "unregister"
 * removes them; "register" or no opr adds them) under their engine name category.listener, with
 * the pool that asked; standin/dispatchservicecb takes a wrapped event as its data and sends it
 * as a cb-request to scn/sendservicecb on the pool registered for the event's engine name, and
 * answers with the code and data of the cb-response.
 */
package standin;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallbackEngineStandIn {

    static final String REGISTER_URI = "scn/registerservicecb";
    static final String DISPATCH_URI = "standin/dispatchservicecb";

    private final Map<String, String> poolByEngine = new ConcurrentHashMap<String, String>();

    boolean serves(String uri) {
        return REGISTER_URI.equals(uri) || DISPATCH_URI.equals(uri);
    }

    /**
     * @return the response code and data for the request that came from the pool
     */
    String[] serve(WCPServerStandIn wcp, String pool, WCPRequest req) throws Exception {
        if (REGISTER_URI.equals(req.getURI())) {
            boolean unregister = "unregister".equals(req.getParam("opr"));
            StringBuilder engines = new StringBuilder();
            for (Object item : (List<?>) HttpDataWraper.getObject(req.getParam("cbsubscriber"))) {
                Map<?, ?> subscriber = (Map<?, ?>) HttpDataWraper.getObject(String.valueOf(item));
                String engine = subscriber.get("category") + "." + subscriber.get("listener");
                if (unregister) {
                    poolByEngine.remove(engine);
                } else {
                    poolByEngine.put(engine, pool);
                }
                engines.append(engines.length() > 0 ? "," : "").append(engine);
            }
            System.out.println("callback engine " + (unregister ? "unregistered " : "registered ") + engines + " of pool " + pool);
            return new String[]{"200", (unregister ? "unregistered " : "registered ") + engines};
        }
        Map<?, ?> event = (Map<?, ?>) HttpDataWraper.getObject(req.getData());
        String engine = (String) ((Map<?, ?>) event.get("header")).get("engine");
        String target = poolByEngine.get(engine);
        if (target == null) {
            return new String[]{"404", "no subscriber for engine " + engine};
        }
        String[] sent = wcp.push(target, "cbrequest", Collections.singletonMap("uri", "scn/sendservicecb"), req.getData());
        if (!"200".equals(sent[0])) {
            return sent;
        }
        Hashtable<?, ?> cbResponse = (Hashtable<?, ?>) HttpDataWraper.getObject(sent[1]);
        System.out.println("callback engine dispatched to " + engine + " of pool " + target + ": " + cbResponse);
        return new String[]{(String) cbResponse.get("code"), (String) cbResponse.get("data")};
    }

    /**
     * Whether a subscriber is registered for the engine name.
     */
    public boolean isRegistered(String engine) {
        return poolByEngine.containsKey(engine);
    }
}
