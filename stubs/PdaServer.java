/*
 * Stand-in for the chat server (not the real one): only what the app calls, for running and testing it here.
 * - GET /api/push/poll?since=<ms>&wait=<ms> with "Authorization: Bearer <token>" (any token; none gives 401):
 *   {"serverTs": now, "appVersion": <argument>, "alerts": [every alert with ts > since]}, held up to wait ms
 *   while no alert is due.
 * - Alerts: one JSON object a line on standard input, e.g. {"from":"Волк","room":"База","text":"Приём","isTag":true};
 *   "id" and "ts" (now) are added where a line has none.
 * - Any other GET: a file from the folder (the update download), 404 when missing.
 * Run: java stubs/PdaServer.java [port=8080] [appVersion=""] [folder=.]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdaServer {
    record Alert(long ts, String json) {}

    static final List<Alert> alerts = new ArrayList<>();
    static final Pattern TS = Pattern.compile("\"ts\"\\s*:\\s*(\\d+)");
    static long lastServerTs;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String appVersion = args.length > 1 ? args[1] : "";
        Path folder = Path.of(args.length > 2 ? args[2] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                if (ex.getRequestURI().getPath().equals("/api/push/poll")) poll(ex, appVersion); else serveFile(ex, folder);
            } catch (Exception e) {
                System.err.println(e);
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("PdaServer on port " + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().startsWith("{")) add(line.trim());
        }
    }

    static synchronized void add(String line) {
        Matcher m = TS.matcher(line);
        boolean hasTs = m.find();
        // Не раньше уже отданного serverTs, иначе since его пропустит
        long ts = hasTs ? Long.parseLong(m.group(1)) : Math.max(System.currentTimeMillis(), lastServerTs + 1);
        List<String> added = new ArrayList<>();
        if (!line.contains("\"id\"")) added.add("\"id\":\"" + ts + "-" + alerts.size() + "\"");
        if (!hasTs) added.add("\"ts\":" + ts);
        String rest = line.substring(1).trim();
        alerts.add(new Alert(ts, added.isEmpty() ? line : "{" + String.join(",", added) + (rest.startsWith("}") ? "" : ",") + rest));
        PdaServer.class.notifyAll();
        System.out.println("alert " + alerts.get(alerts.size() - 1).json());
    }

    static void poll(HttpExchange ex, String appVersion) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        long since = 0, wait = 0;
        for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            if (kv.startsWith("since=")) since = Long.parseLong(kv.substring(6));
            if (kv.startsWith("wait=")) wait = Long.parseLong(kv.substring(5));
        }
        List<String> due = new ArrayList<>();
        long now;
        synchronized (PdaServer.class) {
            for (long end = System.currentTimeMillis() + wait; ; PdaServer.class.wait(Math.max(1, end - System.currentTimeMillis()))) {
                for (Alert a : alerts) if (a.ts() > since) due.add(a.json());
                if (!due.isEmpty() || System.currentTimeMillis() >= end) break;
            }
            now = lastServerTs = System.currentTimeMillis();
        }
        byte[] body = ("{\"serverTs\":" + now + ",\"appVersion\":\"" + appVersion + "\",\"alerts\":[" + String.join(",", due) + "]}")
            .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void serveFile(HttpExchange ex, Path folder) throws Exception {
        Path file = folder.resolve(ex.getRequestURI().getPath().substring(1));
        if (!"GET".equals(ex.getRequestMethod()) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) { Files.copy(file, out); }
    }
}
