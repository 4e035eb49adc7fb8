/*
 * Stand-in for the player's server: the screen-management server that commands many screens. It is not
 * rebuilt here; this is a plain stand-in that answers the /player/*.php endpoints the app calls
 * (spec/resources.md §4) from its own data files in stubs/data, and keeps what the player sends (telemetry,
 * play reports, screenshots, progress, diagnostics, command results) in the out folder.
 *
 *   java stubs/PlayerServer.java <port> <outDir> [dataDir, default stubs/data]
 *
 * Binds to 127.0.0.1 only. Plain JDK 17 (com.sun.net.httpserver), no libraries. Images are generated PNGs,
 * the app download is a generated zip; hashes and sizes are computed at start. Extra for runs:
 * POST /stub/command {"type":"screenshot",...} queues a remote command for every device.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;

public class PlayerServer {
    static Path out;
    static Map<String, Object> screen, channels, windowCfg, live, pkg;
    static final Map<String, byte[]> media = new HashMap<>();        // "/player/media/<sha>.png" -> bytes
    static final Map<String, String> imageUrl = new HashMap<>();     // media key -> url
    static byte[] appZip, logo, windowImage;
    static final long started = System.currentTimeMillis();
    static final Map<String, Map<String, Object>> state = new HashMap<>();   // token -> layout_id, position, acks
    static final Map<String, long[]> pinFails = new HashMap<>();             // token|kind -> {fails, lockedUntil}
    static final List<Map<String, Object>> commands = new ArrayList<>();
    static int nextCommandId = 1;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.err.println("usage: java PlayerServer.java <port> <outDir> [dataDir]"); System.exit(2); }
        out = Files.createDirectories(Path.of(args[1]));
        Path data = Path.of(args.length > 2 ? args[2] : "stubs/data");
        screen = obj(read(data, "screen.json")); channels = obj(read(data, "channels.json"));
        windowCfg = obj(read(data, "window.json")); live = obj(read(data, "live.json")); pkg = obj(read(data, "package.json"));
        for (Object d : list(screen.get("devices"))) {
            Map<String, Object> m = obj(d), s = new LinkedHashMap<>();
            s.put("layout_id", m.get("layout_id")); s.put("position", m.get("position"));
            state.put(str(m, "token"), s);
        }
        for (Object c : list(screen.get("commands"))) queueCommand(obj(c));
        for (Map.Entry<String, Object> e : obj(pkg.get("media")).entrySet())
            imageUrl.put(e.getKey(), addMedia(png(obj(obj(e.getValue()).get("image")))));
        logo = png(obj(screen.get("logo")));
        windowImage = png(obj(obj(windowCfg.get("session")).get("image")));
        ByteArrayOutputStream zb = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zb)) {
            z.putNextEntry(new ZipEntry("stand-in.txt"));
            z.write(("Stand-in app download, version " + obj(screen.get("app")).get("latest") + "\n").getBytes(StandardCharsets.UTF_8));
        }
        appZip = zb.toByteArray();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.createContext("/", PlayerServer::handle);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.out.println("PlayerServer listening on http://127.0.0.1:" + server.getAddress().getPort() + " out=" + out);
    }

    static void handle(HttpExchange hx) {
        int code = 500;
        try {
            String path = hx.getRequestURI().getPath();
            Map<String, String> q = form(hx.getRequestURI().getRawQuery());
            byte[] body = hx.getRequestBody().readAllBytes();
            code = route(hx, path, q, body);
        } catch (Exception e) {
            e.printStackTrace();
            try { code = send(hx, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        } finally {
            append("requests.log", new Date() + " " + hx.getRequestMethod() + " " + hx.getRequestURI() + " " + code);
            hx.close();
        }
    }

    static int route(HttpExchange hx, String path, Map<String, String> q, byte[] body) throws IOException {
        String method = hx.getRequestMethod(), text = new String(body, StandardCharsets.UTF_8);
        String header = hx.getRequestHeaders().getFirst("X-Noviera-Token");
        Map<String, Object> dev = device(header);
        if (path.startsWith("/player/media/")) {
            byte[] b = media.get(path);
            return b == null ? json(hx, 404, Map.of("error", "media")) : send(hx, 200, "image/png", b);
        }
        switch (path) {
            case "/", "/app": return send(hx, 200, "text/html; charset=utf-8", page(q).getBytes(StandardCharsets.UTF_8));
            case "/help": return send(hx, 200, "text/html; charset=utf-8", ("<!doctype html><title>Help</title><p>Stand-in help page for screen "
                    + esc(q.getOrDefault("screen", "?")) + "</p><p>Call " + esc(str(screen, "support_phone")) + "</p>").getBytes(StandardCharsets.UTF_8));
            case "/player/telemetry.php": return telemetry(hx, text);
            case "/player/channel.php", "/player/screen.php", "/player/staff-pin.php": return pinRequest(hx, path, form(text));
            case "/player/diag.php":
                if (method.equals("POST")) { append("diagnostics.jsonl", stamp(parseOr(text), dev)); return json(hx, 200, Map.of("ok", true)); }
                return diag(hx, header, dev);
            case "/player/speedtest.php": return speedtest(hx, dev, q);
            case "/player/help-qr.php": {
                if (dev == null) return json(hx, header == null ? 401 : 404, Map.of("error", "token"));
                String url = "http://" + hx.getRequestHeaders().getFirst("Host") + str(screen, "help_path") + "?screen=" + dev.get("id")
                        + (q.containsKey("lang") ? "&lang=" + q.get("lang") : "");
                return json(hx, 200, map("rows", qrRows(url), "phone", str(screen, "support_phone"), "url", url));
            }
            case "/player/screenshot-upload.php": return screenshot(hx, dev, q, body);
            case "/player/update-progress.php": {
                Map<String, Object> m = obj(parseOr(text));
                if (device(str(m, "token")) == null) return json(hx, 401, Map.of("error", "token"));
                append("update-progress.jsonl", stamp(m, device(str(m, "token"))));
                return json(hx, 200, Map.of("ok", true));
            }
            case "/player/app-download.php":
                if (header != null && dev == null) return json(hx, 401, Map.of("error", "token"));
                hx.getResponseHeaders().set("X-Sha256", hex(sha(appZip)));
                return send(hx, 200, "application/vnd.android.package-archive", appZip);
            case "/player/nvf-package.php": return nvfPackage(hx, header, dev, q);
            case "/player/nvf-live.php": {
                if (device(hx.getRequestHeaders().getFirst("X-Sample-Token")) == null) return json(hx, 401, Map.of("error", "token"));
                return liveData(hx, q.getOrDefault("have", ""));
            }
            case "/player/device-sync.php": return deviceSync(hx, text);
            case "/player/device-wait.php": {
                Map<String, Object> d = device(str(obj(parseOr(text)), "token"));
                if (d == null) return json(hx, 401, Map.of("error", "token"));
                return json(hx, 200, map("waiting", !pending(d).isEmpty(), "retry_seconds", screen.get("retry_seconds")));
            }
            case "/player/window.php": return window(hx, dev, q);
            case "/player/manifest.php":
                if (dev == null || !bool(dev, "paired")) return json(hx, 404, Map.of("code", "device_not_found"));
                return json(hx, 200, map("device", dev.get("id"), "layout_id", stateOf(dev).get("layout_id")));
            case "/player/logo.php": return send(hx, 200, "image/png", logo);
            case "/stub/command": {
                Map<String, Object> c = queueCommand(obj(parseOr(text)));
                return c == null ? json(hx, 400, Map.of("error", "type")) : json(hx, 200, c);
            }
            default: return json(hx, 404, Map.of("error", "not_found"));
        }
    }

    // ---- endpoints ----

    static int telemetry(HttpExchange hx, String text) throws IOException {
        Map<String, Object> m = obj(parseOr(text));
        Map<String, Object> dev = device(str(m, "token"));
        if (dev == null) return json(hx, 401, map("ok", false, "error", "token"));
        if (!(m.get("batch") instanceof List)) return json(hx, 400, map("ok", false, "error", "batch"));
        List<Object> batch = list(m.get("batch"));
        for (Object item : batch) {
            Map<String, Object> e = obj(item);
            boolean play = "/film".equals(e.get("page")) && obj(e.get("meta")).containsKey("uid");
            append(play ? "play-reports.jsonl" : "telemetry.jsonl", stamp(e, dev));
        }
        return json(hx, 200, map("ok", true, "accepted", batch.size()));
    }

    /** channel.php, screen.php and staff-pin.php: a form with token and pin, checked against the data files. */
    static int pinRequest(HttpExchange hx, String path, Map<String, String> f) throws IOException {
        Map<String, Object> dev = device(f.get("token"));
        String kind = path.substring(8, path.length() - 4), pin = f.getOrDefault("pin", "");
        Map<String, Object> rec = new LinkedHashMap<>(f);
        rec.remove("pin"); rec.put("endpoint", kind);
        int code; String error = null;
        boolean staff = kind.equals("staff-pin");
        Map<String, Object> channel = null;
        if (!staff && !kind.equals("screen"))
            for (Object c : list(channels.get("channels")))
                if (String.valueOf(num(obj(c).get("id"))).equals(f.get("layout_id"))) channel = obj(c);
        String want = staff ? str(screen, "staff_pin") : str(channels, "pin");
        long now = System.currentTimeMillis();
        long[] fails;
        synchronized (pinFails) { fails = pinFails.computeIfAbsent(f.get("token") + "|" + staff, k -> new long[2]); }
        synchronized (fails) {
            if (dev == null) { code = 401; error = "token"; }
            else if (staff && !bool(screen, "staff_pin_enabled")) { code = 403; error = "off"; }
            else if (fails[1] > now) { code = 423; error = "locked"; }
            else if (!want.isEmpty() && !want.equals(pin)) {
                code = 403; error = "pin";
                if (++fails[0] >= num(screen.get("pin_lock_after"))) { fails[0] = 0; fails[1] = now + 1000L * num(screen.get("pin_lock_seconds")); error = "locked"; }
            } else if (kind.equals("screen") && !list(screen.get("positions")).contains(f.get("position"))) { code = 400; error = "unavailable"; }
            else if (kind.equals("channel") && channel == null) { code = 404; error = "channel"; }
            else if (channel != null && !bool(channel, "available")) { code = 409; error = "unavailable"; }
            else {
                code = 200; fails[0] = 0;
                if (kind.equals("screen")) stateOf(dev).put("position", f.get("position"));
                if (channel != null) stateOf(dev).put("layout_id", channel.get("id"));
            }
        }
        rec.put("code", code); rec.put("error", error);
        append("pin-requests.jsonl", stamp(rec, dev));
        if (error != null) return json(hx, code, Map.of("error", error));
        return json(hx, 200, map("ok", true, "layout", channel == null ? null : channel.get("name"), "position", dev == null ? null : stateOf(dev).get("position")));
    }

    static int diag(HttpExchange hx, String header, Map<String, Object> dev) throws IOException {
        if (header == null) return json(hx, 401, Map.of("error", "token"));
        if (dev == null) return json(hx, 404, Map.of("code", "device_not_found"));
        Map<String, Object> app = new LinkedHashMap<>(obj(screen.get("app")));
        app.put("sha256", hex(sha(appZip)));
        Map<String, Object> d = map("id", dev.get("id"), "name", dev.get("name"), "location", dev.get("location"), "active", dev.get("active"));
        return json(hx, 200, map("device", d, "account", screen.get("account"), "layout", Map.of("name", channelName(dev)),
                "hardware", screen.get("hardware"), "app", app, "server_time_ms", System.currentTimeMillis()));
    }

    static int speedtest(HttpExchange hx, Map<String, Object> dev, Map<String, String> q) throws IOException {
        if (dev == null) return json(hx, 401, Map.of("error", "token"));
        if (!bool(screen, "speedtest")) return json(hx, 403, Map.of("error", "off"));
        int kb = 1024;
        try { kb = Math.max(64, Math.min(8192, Integer.parseInt(q.getOrDefault("kb", "1024")))); } catch (NumberFormatException ignored) { }
        hx.getResponseHeaders().set("Content-Type", "application/octet-stream");
        hx.getResponseHeaders().set("Cache-Control", "no-store");
        hx.sendResponseHeaders(200, kb * 1024L);
        byte[] chunk = new byte[1024];
        new Random(kb).nextBytes(chunk);
        try (OutputStream os = hx.getResponseBody()) { for (int i = 0; i < kb; i++) os.write(chunk); }
        return 200;
    }

    static int screenshot(HttpExchange hx, Map<String, Object> dev, Map<String, String> q, byte[] body) throws IOException {
        if (dev == null) return json(hx, 401, Map.of("error", "token"));
        if (body.length < 4 || (body[0] & 0xff) != 0xff || (body[1] & 0xff) != 0xd8) return json(hx, 400, Map.of("error", "not_jpeg"));
        String name = String.format("screenshot-%d-%s-cmd%s.jpg", System.currentTimeMillis(), dev.get("id"),
                q.getOrDefault("command_id", "0").replaceAll("[^0-9-]", ""));
        Files.createDirectories(out.resolve("screenshots"));
        Files.write(out.resolve("screenshots").resolve(name), body);
        append("screenshots.jsonl", stamp(map("file", "screenshots/" + name, "bytes", body.length, "command_id", q.get("command_id"), "scene", q.get("scene")), dev));
        return json(hx, 200, map("ok", true, "file", name));
    }

    static int nvfPackage(HttpExchange hx, String header, Map<String, Object> dev, Map<String, String> q) throws IOException {
        if (header == null) return json(hx, 401, Map.of("error", "token"));
        if (dev == null || !bool(dev, "paired")) return json(hx, 403, Map.of("error", "token"));
        if ("gone".equals(dev.get("package"))) {
            hx.getResponseHeaders().set("X-Noviera-Gone", "1");
            return json(hx, 404, map("error", "gone", "gone", true));
        }
        String lang = q.getOrDefault("lang", "");
        if (!list(pkg.get("languages")).contains(lang)) return json(hx, 404, Map.of("error", "locale"));
        Map<String, Object> p = new LinkedHashMap<>(pkg), m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj(pkg.get("media")).entrySet()) {
            if (e.getKey().startsWith("fi:") && !"1".equals(q.get("fi"))) continue;
            m.put(e.getKey(), Map.of("url", imageUrl.get(e.getKey())));
        }
        p.put("media", m);
        if (!"1".equals(q.get("live"))) p.remove("live");
        p.put("locale", lang);
        p.put("version", Long.parseLong(hex(sha(toJson(pkg).getBytes(StandardCharsets.UTF_8))).substring(0, 7), 16));
        p.put("until", (System.currentTimeMillis() / 600_000 + 1) * 600);   // next ten-minute boundary, in seconds
        byte[] b = toJson(p).getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + hex(sha(b)).substring(0, 16) + "\"";
        hx.getResponseHeaders().set("ETag", etag);
        if (etag.equals(hx.getRequestHeaders().getFirst("If-None-Match"))) { hx.sendResponseHeaders(304, -1); return 304; }
        return send(hx, 200, "application/json", b);
    }

    /** Queue board, ticker and transit computed from live.json and the clock; 304 when the client has every version. */
    static int liveData(HttpExchange hx, String have) throws IOException {
        long nowMs = System.currentTimeMillis(), now = nowMs / 1000, minute = now / 60;
        Map<String, Object> qc = obj(live.get("queue")), tc = obj(live.get("transit"));
        List<Object> counters = list(qc.get("counters")), calls = new ArrayList<>(), next = new ArrayList<>(), rows = new ArrayList<>();
        long served = num(qc.get("first")) + (minute % 1440) * num(qc.get("per_min"));
        for (int i = 0; i < 3; i++)
            calls.add(map("n", String.valueOf(served - i), "counter", counters.get((int) ((served - i) % counters.size())), "at", (minute - i) * 60));
        for (int i = 1; i <= 3; i++) next.add(String.valueOf(served + i));
        long waiting = num(qc.get("waiting")) + minute % 5;
        Map<String, Object> queue = map("calls", calls, "next", next, "open", qc.get("open"), "waiting", waiting, "wait_min", waiting * 2);
        for (Object l : list(tc.get("lines"))) {
            Map<String, Object> line = obj(l);
            long every = num(line.get("every_min")) * 60, first = (now / every + 1) * every;
            for (int i = 0; i < 3; i++) {
                long at = first + i * every;
                rows.add(map("at", at, "cancelled", (at / every) % num(tc.get("cancel_every")) == 0,
                        "line", line.get("line"), "delay_s", line.get("delay_s"), "to", line.get("to")));
            }
        }
        rows.sort(Comparator.comparingLong(r -> num(obj(r).get("at"))));
        Map<String, Object> sections = map("queue", queue, "ticker", live.get("ticker"), "transit", map("rows", rows, "notices", tc.get("notices")));
        Map<String, Object> versions = new TreeMap<>();
        for (Map.Entry<String, Object> e : sections.entrySet())
            versions.put(e.getKey(), hex(sha(toJson(e.getValue()).getBytes(StandardCharsets.UTF_8))).substring(0, 8));
        Set<String> got = new HashSet<>(Arrays.asList(have.split(",")));
        if (versions.entrySet().stream().allMatch(e -> got.contains(e.getKey() + "=" + e.getValue()))) { hx.sendResponseHeaders(304, -1); return 304; }
        Map<String, Object> r = new LinkedHashMap<>(sections);
        r.put("v", versions); r.put("poll_ms", live.get("poll_ms")); r.put("server_time_ms", nowMs);
        return json(hx, 200, r);
    }

    static int deviceSync(HttpExchange hx, String text) throws IOException {
        Map<String, Object> m = obj(parseOr(text));
        Map<String, Object> dev = device(str(m, "token"));
        if (dev == null) return json(hx, 401, Map.of("error", "token"));
        m.remove("token");
        append("device-sync.jsonl", stamp(m, dev));
        List<Object> send;
        synchronized (commands) {
            send = new ArrayList<>(pending(dev));
            for (Object c : send) list(obj(c).get("_sent")).add(dev.get("id"));
        }
        List<Object> clean = new ArrayList<>();
        for (Object c : send) { Map<String, Object> x = new LinkedHashMap<>(obj(c)); x.remove("_sent"); clean.add(x); }
        return json(hx, 200, map("poll_seconds", screen.get("poll_seconds"), "commands", clean));
    }

    /** window.php: op=state computed from window.json and the time since start; op=media serves the session picture; other ops are acks. */
    static int window(HttpExchange hx, Map<String, Object> dev, Map<String, String> q) throws IOException {
        if (dev == null) return json(hx, 401, Map.of("error", "token"));
        Map<String, Object> s = obj(windowCfg.get("session")), st = stateOf(dev);
        String op = q.getOrDefault("op", "");
        if (op.equals("media")) {
            String id = q.getOrDefault("media_id", q.get("id"));
            return String.valueOf(num(s.get("media_id"))).equals(id) ? send(hx, 200, "image/png", windowImage) : json(hx, 404, Map.of("error", "media"));
        }
        if (!op.equals("state")) {
            append("window.jsonl", stamp(new LinkedHashMap<>(q), dev));
            synchronized (st) {
                if (q.containsKey("sequence")) st.put("applied_sequence", Long.parseLong(q.get("sequence")));
                if (q.containsKey("media_id")) st.put("applied_media_id", Long.parseLong(q.get("media_id")));
            }
            return json(hx, 200, Map.of("ok", true));
        }
        if (!bool(windowCfg, "enabled")) return json(hx, 200, Map.of("enabled", false));
        long t = (System.currentTimeMillis() - started) / 1000, age = t - num(s.get("after_s")), span = num(s.get("for_s"));
        Map<String, Object> r = map("enabled", true, "voice", windowCfg.get("voice"),
                "qr_url", "http://" + hx.getRequestHeaders().getFirst("Host") + str(windowCfg, "qr_path") + "&screen=" + dev.get("id"),
                "qr_corner", windowCfg.get("qr_corner"), "farewell", null);
        for (Object e : list(windowCfg.get("events")))
            if (num(obj(e).get("after_s")) <= t) { Map<String, Object> ev = new LinkedHashMap<>(obj(e)); ev.remove("after_s"); r.put("event", ev); }
        if (age >= 0 && age < span) {
            Map<String, Object> sess = map("id", s.get("id"), "sequence", age / num(s.get("step_s")), "media_id", s.get("media_id"),
                    "lease_seconds", s.get("lease_seconds"), "hard_seconds", s.get("hard_seconds"), "age_seconds", age, "sha256", hex(sha(windowImage)));
            synchronized (st) { sess.put("applied_sequence", st.get("applied_sequence")); sess.put("applied_media_id", st.get("applied_media_id")); }
            r.put("session", sess);
        } else if (age >= span && age < span + num(windowCfg.get("farewell_for_s"))) r.put("farewell", s.get("id"));
        return json(hx, 200, r);
    }

    /** The page MainActivity loads: the bridge key comes as ?k=, the bridge object is window.NvBridge (or ?bridge=). */
    static String page(Map<String, String> q) {
        Map<String, Object> dev = null;
        for (Object d : list(screen.get("devices"))) if (dev == null && bool(obj(d), "paired")) dev = obj(d);
        String pair = dev == null ? "" : str(dev, "token");
        return "<!doctype html><html><head><meta charset=utf-8><title>Player</title><style>body{margin:0;background:#0B1220;color:#F8FAFC;"
            + "font:32px sans-serif}main{padding:48px}small{color:#94A3B8}</style></head><body><main><h1 id=t>"
            + esc(dev == null ? "Screen not paired" : str(dev, "name") + " · " + channelName(dev)) + "</h1><p><small id=s>starting…</small></p></main>\n<script>\n"
            + "var q=new URLSearchParams(location.search),k=q.get('k')||'',B=window[q.get('bridge')||'NvBridge'],n=0,paused=false;\n"
            + "function call(m){var a=[k].concat([].slice.call(arguments,1));try{return B&&B[m]?B[m].apply(B,a):null}catch(e){return null}}\n"
            + "var PAIR=" + toJson(pair) + ";\n"
            + "if(!call('getToken')&&PAIR)call('saveToken',PAIR);\n"
            + "var info={};try{info=JSON.parse(call('deviceInfo')||'{}')}catch(e){}\n"
            + "document.getElementById('s').textContent=B?('bridge ok · '+(info.model||'')+' · app '+(info.app||'')):'no bridge';\n"
            + "setInterval(function(){if(paused)return;n++;call('heartbeat','home');call('frames',n*30);call('motion',true)},1000);\n"
            + "window.nvAppResume=function(){paused=false};window.nvAppPause=function(){paused=true};\n"
            + "window.nvNativeVideoEvent=function(id,ev){document.getElementById('s').textContent='video '+id+': '+ev};\n"
            + "</script></body></html>\n";
    }

    // ---- state helpers ----

    static Map<String, Object> device(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Object d : list(screen.get("devices"))) if (token.equals(obj(d).get("token"))) return obj(d);
        return null;
    }

    static Map<String, Object> stateOf(Map<String, Object> dev) {
        synchronized (state) { return state.get(str(dev, "token")); }
    }

    static String channelName(Map<String, Object> dev) {
        Object id = stateOf(dev).get("layout_id");
        for (Object c : list(channels.get("channels"))) if (Objects.equals(num(obj(c).get("id")), num(id))) return str(obj(c), "name");
        return "";
    }

    static Map<String, Object> queueCommand(Map<String, Object> c) {
        if (str(c, "type").isEmpty()) return null;
        synchronized (commands) {
            Map<String, Object> x = new LinkedHashMap<>(c);
            x.put("id", nextCommandId++);
            x.put("_sent", new ArrayList<>());
            commands.add(x);
            Map<String, Object> shown = new LinkedHashMap<>(x); shown.remove("_sent");
            return shown;
        }
    }

    static List<Object> pending(Map<String, Object> dev) {
        List<Object> r = new ArrayList<>();
        synchronized (commands) { for (Map<String, Object> c : commands) if (!((List<?>) c.get("_sent")).contains(dev.get("id"))) r.add(c); }
        return r;
    }

    static Map<String, Object> stamp(Object o, Map<String, Object> dev) {
        Map<String, Object> m = new LinkedHashMap<>(obj(o));
        m.put("_at", System.currentTimeMillis());
        m.put("_device", dev == null ? null : dev.get("id"));
        return m;
    }

    static synchronized void append(String file, Object rec) {
        try {
            Files.writeString(out.resolve(file), (rec instanceof String ? (String) rec : toJson(rec)) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { System.err.println("cannot write " + file + ": " + e); }
    }

    // ---- HTTP helpers ----

    static int send(HttpExchange hx, int code, String type, byte[] b) throws IOException {
        hx.getResponseHeaders().set("Content-Type", type);
        hx.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = hx.getResponseBody()) { os.write(b); }
        return code;
    }

    static int json(HttpExchange hx, int code, Object o) throws IOException {
        return send(hx, code, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- media: tiny generated PNGs (diagonal blend of two colours) ----

    static String addMedia(byte[] b) { String url = "/player/media/" + hex(sha(b)) + ".png"; media.put(url, b); return url; }

    static byte[] png(Map<String, Object> spec) {
        int w = (int) num(spec.get("w")), h = (int) num(spec.get("h"));
        int c1 = Integer.parseInt(str(spec, "color").substring(1), 16), c2 = Integer.parseInt(str(spec, "color2").substring(1), 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                double t = (x + y) / (double) Math.max(1, w + h - 2);
                for (int sh = 16; sh >= 0; sh -= 8)
                    raw.write((int) Math.round(((c1 >> sh) & 255) * (1 - t) + ((c2 >> sh) & 255) * t));
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); } catch (IOException e) { throw new UncheckedIOException(e); }
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        int n = data.length; long c = crc.getValue();
        o.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        o.writeBytes(t); o.writeBytes(data);
        o.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** A 25×25 grid of '0'/'1' rows for BitGridView: three finder squares, the rest bits of the URL's SHA-256 (not a scannable QR code). */
    static List<Object> qrRows(String url) {
        byte[] h = sha(url.getBytes(StandardCharsets.UTF_8));
        List<Object> rows = new ArrayList<>();
        for (int y = 0; y < 25; y++) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < 25; x++) {
                int fx = x < 8 ? x : x > 16 ? 24 - x : -1, fy = y < 8 ? y : y > 16 ? 24 - y : -1;
                boolean bit;
                if (fx >= 0 && fy >= 0 && !(x > 16 && y > 16)) bit = fx < 7 && fy < 7 && (Math.min(fx, fy) % 6 == 0 || (fx >= 2 && fx <= 4 && fy >= 2 && fy <= 4));
                else { int i = (y * 25 + x) % 256; bit = ((h[i / 8] >> (i % 8)) & 1) == 1; }
                sb.append(bit ? '1' : '0');
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    static byte[] sha(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString(); }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // ---- minimal JSON: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double ----

    static String read(Path dir, String name) throws IOException { return Files.readString(dir.resolve(name), StandardCharsets.UTF_8); }

    static Object parseOr(String s) { try { return parse(s); } catch (RuntimeException e) { return new LinkedHashMap<String, Object>(); } }

    static Object parse(String s) {
        int[] pos = {0};
        Object v = value(s, pos);
        skip(s, pos);
        if (pos[0] != s.length()) throw new IllegalArgumentException("trailing data at " + pos[0]);
        return v;
    }

    static void skip(String s, int[] p) { while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++; }

    static Object value(String s, int[] p) {
        skip(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p[0]++; skip(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                skip(s, p);
                String k = (String) value(s, p);
                skip(s, p);
                if (s.charAt(p[0]++) != ':') throw new IllegalArgumentException("':' expected at " + p[0]);
                m.put(k, value(s, p));
                skip(s, p);
                char e = s.charAt(p[0]++);
                if (e == '}') return m;
                if (e != ',') throw new IllegalArgumentException("',' expected at " + p[0]);
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++; skip(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(value(s, p));
                skip(s, p);
                char e = s.charAt(p[0]++);
                if (e == ']') return l;
                if (e != ',') throw new IllegalArgumentException("',' expected at " + p[0]);
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            p[0]++;
            while (true) {
                char ch = s.charAt(p[0]++);
                if (ch == '"') return sb.toString();
                if (ch != '\\') { sb.append(ch); continue; }
                char e = s.charAt(p[0]++);
                switch (e) {
                    case 'n' -> sb.append('\n'); case 't' -> sb.append('\t'); case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b'); case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; }
                    default -> sb.append(e);
                }
            }
        }
        for (String lit : new String[]{"true", "false", "null"})
            if (s.startsWith(lit, p[0])) { p[0] += lit.length(); return lit.equals("null") ? null : lit.equals("true"); }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        String n = s.substring(start, p[0]);
        if (n.isEmpty()) throw new IllegalArgumentException("bad value at " + start);
        return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof String s) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c == '<' || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : m.entrySet()) j.add(toJson(String.valueOf(e.getKey())) + ":" + toJson(e.getValue()));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : c) j.add(toJson(x));
            return j.toString();
        }
        if (o instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        return String.valueOf(o);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? "" : String.valueOf(v); }

    static boolean bool(Map<String, Object> m, String k) { return Boolean.TRUE.equals(m.get(k)); }

    static long num(Object o) {
        if (o instanceof Number n) return n.longValue();
        try { return Long.parseLong(String.valueOf(o)); } catch (NumberFormatException e) { return 0; }
    }
}
