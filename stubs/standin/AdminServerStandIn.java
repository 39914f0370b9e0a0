/*
 * Stand-in for the admin server that WCPAdminUtil asks for an API's seeds and access token. It is
 * not the real server: POST /getseedsforapi.do answers {"ips":[...]} with the address of the WCP
 * endpoint stand-in, and POST /getapiaccesstoken.do issues a token per API, remembers it and gives
 * the same token again; the WCP endpoint stand-in accepts only that token. Both need the form
 * parameters apiname and prd and a non-empty iscsignature (sign-in itself is not rebuilt).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdminServerStandIn {

    private final HttpServer server;
    private final String wcpHost;
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    /**
     * @param wcpHost the address of the WCP endpoint that the seeds name
     */
    public AdminServerStandIn(int port, String wcpHost) throws IOException {
        this.wcpHost = wcpHost;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/getseedsforapi.do", this::seeds);
        server.createContext("/getapiaccesstoken.do", this::accessToken);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The token of the API (lower case), issuing one if there is none yet.
     */
    public String issueToken(String apiName) {
        return tokens.computeIfAbsent(apiName.toLowerCase(), api -> {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder("wcp-");
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        });
    }

    /**
     * The token issued for the API, or null.
     */
    public String getToken(String apiName) {
        return apiName == null ? null : tokens.get(apiName.toLowerCase());
    }

    private void seeds(HttpExchange exchange) throws IOException {
        Map<String, String> params = signedParams(exchange);
        if (params == null) {
            return;
        }
        System.out.println("admin seeds for " + params.get("apiname") + " (prd " + params.get("prd") + ", build " + params.get("blog") + ") -> " + wcpHost);
        answer(exchange, 200, "{\"ips\":[\"" + wcpHost + "\"]}");
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> params = signedParams(exchange);
        if (params == null) {
            return;
        }
        String token = issueToken(params.get("apiname"));
        System.out.println("admin access token for " + params.get("apiname") + " (prd " + params.get("prd") + ") -> " + token);
        answer(exchange, 200, token);
    }

    /**
     * The form parameters of a POST with apiname, prd and iscsignature; otherwise answers the
     * error and gives null.
     */
    private Map<String, String> signedParams(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        String form = new String(StatsServerStandIn.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (isEmpty(params.get("apiname")) || isEmpty(params.get("prd"))) {
            answer(exchange, 400, "{\"error\":\"apiname and prd needed\"}");
            return null;
        }
        if (isEmpty(params.get("iscsignature"))) {
            answer(exchange, 403, "{\"error\":\"iscsignature needed\"}");
            return null;
        }
        return params;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
