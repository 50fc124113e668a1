// Stand-in for the classifieds site, which can't be had here: an HTTP server on this machine
// answering the app's form-encoded POSTs (getIndex, getHomePosts, search) from stubs/site/site.json.
package site;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubSite {
    static final int PAGE = 10;
    public static JSONObject data;
    private static HttpServer server;

    /** Serves stubs/site/site.json (read anew each call) on 127.0.0.1:port, from the project's root. */
    public static synchronized void start(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/site/site.json")), StandardCharsets.UTF_8));
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            byte[] body;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            try {
                body = answer(params).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
            } catch (Exception e) {
                body = e.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, body.length);
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    static synchronized String answer(Map<String, String> params) throws JSONException {
        String city = params.getOrDefault("city", "");
        switch (params.get("action")) {
            case "getIndex":
                JSONObject index = new JSONObject(data.getJSONObject("index").toString());
                return index.put("feed", page(posts(city, ""), 1)).toString();
            case "getHomePosts":
                return page(posts(city, ""), Integer.parseInt(params.get("page"))).toString();
            case "search":
                return posts("", params.get("term")).toString();
            default:
                throw new IllegalArgumentException("unknown action");
        }
    }

    /** The posts of a city or of a district, given by its id ("" is every city), whose title holds the term. */
    static JSONArray posts(String city, String term) throws JSONException {
        JSONArray posts = data.getJSONArray("posts");
        JSONArray matched = new JSONArray();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            if ((city.isEmpty() || city.equals(post.getString("city")) || city.equals(post.optString("district")))
                    && post.getString("title").contains(term)) {
                matched.put(post);
            }
        }
        return matched;
    }

    static JSONArray page(JSONArray posts, int n) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = (n - 1) * PAGE; i < Math.min(n * PAGE, posts.length()); i++) {
            page.put(posts.get(i));
        }
        return page;
    }
}
