/*
 * Stand-in for the stats server that StatsDispatcher ships to. It is not the real server: it takes
 * POST /api/stats with the headers stattype, database and rp and a line-protocol body, keeps the
 * lines it got per database, prints them, and shows them on GET /api/stats?database=NAME.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsServerStandIn {

    private final Map<String, List<String>> linesByDatabase = new ConcurrentHashMap<String, List<String>>();
    private final HttpServer server;

    public StatsServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/stats", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The lines got so far for a database, in the order they came. */
    public List<String> getLines(String database) {
        List<String> lines = linesByDatabase.get(database);
        if (lines == null) {
            return new ArrayList<String>();
        }
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String database = exchange.getRequestHeaders().getFirst("database");
            if (database == null || database.isEmpty()) {
                code = 400;
                answer = "database header missing".getBytes(StandardCharsets.UTF_8);
            } else {
                List<String> lines = linesByDatabase.computeIfAbsent(database, d -> new ArrayList<String>());
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                for (String line : body.split("\n")) {
                    if (!line.isEmpty()) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                        System.out.println("stats " + exchange.getRequestHeaders().getFirst("stattype") + " " + database + " <- " + line);
                    }
                }
                answer = "ok".getBytes(StandardCharsets.UTF_8);
            }
        } else {
            String query = exchange.getRequestURI().getQuery();
            String database = query != null && query.startsWith("database=") ? query.substring(9) : "";
            answer = String.join("\n", getLines(database)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = is.read(buffer)) > -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
