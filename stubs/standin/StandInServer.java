/*
 * Stand-in for the web services the app talks to, which can't be had here: the tracking service
 * (company detection and trace queries, at the two URL templates of res/raw/app_config.json) and
 * the feed service of the Find pages (host i.jandan.net, pointed at this machine by a hosts file).
 * It answers from the data files in its folder, read again on every request:
 * shipments.json (number, company, status, traces of time and context), posts.json (the three
 * comment lists) and pics/ (placeholder pictures).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    /** Posts per page of a comment list. */
    public static final int PAGE_SIZE = 10;

    private final File dataDir;

    private StandInServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Usage: StandInServer [port] [data folder]; defaults 80 and stubs/standin/data. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File dir = new File(args.length > 1 ? args[1] : "stubs/standin/data");
        start(port, dir);
        System.out.println("stand-in server on port " + port + ", data " + dir.getAbsolutePath());
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        final StandInServer stand = new StandInServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                stand.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/pics/")) {
            // getName keeps only the last path segment, so the lookup reaches only files lying
            // directly in pics.
            File picture = new File(new File(dataDir, "pics"), new File(path).getName());
            if (picture.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(picture.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else if (path.equals("/express/detect")) {
            sendJson(exchange, detect(query.get("num")));
        } else if (path.equals("/express/query")) {
            sendJson(exchange, track(query.get("q")));
        } else if (query.containsKey("oxwlxojflwblxbsapi")) {
            String api = query.get("oxwlxojflwblxbsapi");
            // A value such as "abc.get_foo_comments" gives the list name "foo".
            String list = api.substring(api.lastIndexOf('.') + 1).replace("get_", "").replace("_comments", "");
            sendJson(exchange, comments(list, Integer.parseInt(query.get("page"))));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The shipment with this exact number, or null. */
    private JSONObject findShipment(String number) throws IOException, JSONException {
        JSONArray shipments = new JSONArray(read("shipments.json"));
        for (int i = 0; i < shipments.length(); i++) {
            JSONObject shipment = shipments.getJSONObject(i);
            if (shipment.getString("number").equals(number)) {
                return shipment;
            }
        }
        return null;
    }

    private JSONObject detect(String number) throws IOException, JSONException {
        JSONObject result = new JSONObject().put("num", number);
        JSONArray auto = new JSONArray();
        JSONObject shipment = number == null ? null : findShipment(number);
        if (shipment != null) {
            auto.put(new JSONObject().put("comCode", shipment.getString("company")));
        }
        return result.put("auto", auto);
    }

    /** The query text is the courier's display name followed by the number. */
    private JSONObject track(String text) throws IOException, JSONException {
        JSONArray shipments = new JSONArray(read("shipments.json"));
        for (int i = 0; text != null && i < shipments.length(); i++) {
            JSONObject shipment = shipments.getJSONObject(i);
            if (text.endsWith(shipment.getString("number"))) {
                List<JSONObject> traces = new ArrayList<>();
                JSONArray given = shipment.getJSONArray("traces");
                for (int j = 0; j < given.length(); j++) {
                    traces.add(given.getJSONObject(j));
                }
                // Newest first; the time text "yyyy-MM-dd HH:mm:ss" sorts as it reads.
                Collections.sort(traces, (a, b) -> b.optString("time").compareTo(a.optString("time")));
                JSONArray messages = new JSONArray();
                for (JSONObject trace : traces) {
                    messages.put(new JSONObject().put("time", trace.getString("time")).put("context", trace.getString("context")));
                }
                JSONObject data = new JSONObject().put("status", shipment.getString("status")).put("messages", messages);
                return new JSONObject().put("status", 1).put("data", data);
            }
        }
        return new JSONObject().put("status", 0).put("message", "not found");
    }

    private JSONObject comments(String list, int page) throws IOException, JSONException {
        JSONArray all = new JSONObject(read("posts.json")).optJSONArray(list);
        JSONArray pageItems = new JSONArray();
        // Page 1 takes indices 0 to 9 and page 2 takes 10 to 19; page 0 or below starts negative,
        // so the loop stops at once and the list is empty.
        for (int i = (page - 1) * PAGE_SIZE; all != null && i >= 0 && i < all.length() && i < page * PAGE_SIZE; i++) {
            pageItems.put(all.get(i));
        }
        return new JSONObject().put("comments", pageItems);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            // Bytes above ASCII arrive as ISO-8859-1 characters; turn them back into UTF-8 text.
            raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 sends no body at all.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
