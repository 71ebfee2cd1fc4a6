// Stand-in for the StreamCheck check API, whose server can't be had here: a small working replacement that
// probes the URL it is given for real. Run: java stubs/probe/ProbeServer.java PORT
//   POST /wp-json/probe/v1/check      form url, mode: times a few GETs of url and answers the JSON that the app
//                                     renders; mode=full adds the M3U channel count and the Xtream account.
//   POST /wp-json/probe/v1/subscribe  form email: prints the address and answers 200.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves two form-encoded POST endpoints that reply with JSON and status 200. A check accepts only
 * an http or https url with a host and times three GETs in turn, each up to its status line,
 * stopping with an offline reason at the first 401 or 403, 404, other 4xx or 5xx, unknown host,
 * timeout or I/O error. Ping is the integer mean and jitter the mean gap between neighbouring
 * times, so 100, 130 and 110 ms give 113 and 25. In full mode, username and password query fields
 * are sent to player_api.php, and exp_date becomes days left, rounded down.
 */
public class ProbeServer {
    static final int TRIES = 3;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/wp-json/probe/v1/check", ex -> {
            Map<String, String> form = form(body(ex));
            reply(ex, check(form.getOrDefault("url", ""), "full".equals(form.get("mode"))));
        });
        server.createContext("/wp-json/probe/v1/subscribe", ex -> {
            System.out.println("subscribed: " + form(body(ex)).get("email"));
            reply(ex, "{\"ok\":true}");
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ProbeServer listening on port " + port);
    }

    static String check(String url, boolean full) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return offline("invalid_url");
        }
        if (uri.getScheme() == null || !uri.getScheme().toLowerCase().matches("https?") || uri.getHost() == null) {
            return offline("invalid_url");
        }
        long[] ms = new long[TRIES];
        String text = "";
        try {
            for (int i = 0; i < TRIES; i++) {
                long start = System.nanoTime();
                HttpURLConnection conn = open(uri);
                int code = conn.getResponseCode();
                ms[i] = (System.nanoTime() - start) / 1_000_000;
                if (code == 401 || code == 403) return offline("blocked");
                if (code == 404) return offline("not_found");
                if (code >= 400) return offline(null);
                text = new String(conn.getInputStream().readAllBytes(), UTF_8);
            }
        } catch (UnknownHostException e) {
            return offline("not_found");
        } catch (SocketTimeoutException e) {
            return offline("timeout");
        } catch (IOException e) {
            return offline(null);
        }
        long sum = 0, steps = 0;
        for (int i = 0; i < TRIES; i++) {
            sum += ms[i];
            if (i > 0) steps += Math.abs(ms[i] - ms[i - 1]);
        }
        StringBuilder json = new StringBuilder("{\"status\":\"online\",\"ping\":" + sum / TRIES
                + ",\"jitter\":" + steps / (TRIES - 1));
        if (full) {
            if (text.strip().startsWith("#EXTM3U")) {
                json.append(",\"channels\":").append(text.lines().filter(l -> l.startsWith("#EXTINF")).count());
            }
            String xtream = xtream(uri);
            if (xtream != null) json.append(",\"xtream\":").append(xtream);
        }
        return json.append('}').toString();
    }

    /** The account behind an Xtream link's username and password, from the panel's player_api.php. */
    static String xtream(URI uri) {
        Map<String, String> query = form(uri.getRawQuery() == null ? "" : uri.getRawQuery());
        String user = query.get("username"), pass = query.get("password");
        if (user == null || pass == null) return null;
        try {
            URI api = uri.resolve("/player_api.php?username=" + URLEncoder.encode(user, UTF_8)
                    + "&password=" + URLEncoder.encode(pass, UTF_8));
            String reply = new String(open(api).getInputStream().readAllBytes(), UTF_8);
            int at = reply.indexOf("\"user_info\"");
            if (at < 0) return null;
            String info = reply.substring(at, reply.indexOf('}', at));
            String status = field(info, "status"), exp = field(info, "exp_date");
            Long days = exp == null ? null : Math.floorDiv(Long.parseLong(exp) - System.currentTimeMillis() / 1000, 86400);
            return "{\"account_status\":" + (status == null ? "null" : "\"" + status + "\"")
                    + ",\"days_left\":" + days + ",\"is_trial\":" + "1".equals(field(info, "is_trial")) + "}";
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A plain value of a flat JSON object's key, without quotes; null when absent, empty or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() && !m.group(1).isBlank() && !m.group(1).equals("null") ? m.group(1).strip() : null;
    }

    static HttpURLConnection open(URI uri) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        return conn;
    }

    static String offline(String reason) {
        return reason == null ? "{\"status\":\"offline\"}" : "{\"status\":\"offline\",\"reason\":\"" + reason + "\"}";
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return fields;
    }

    static void reply(HttpExchange ex, String json) throws IOException {
        byte[] out = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
