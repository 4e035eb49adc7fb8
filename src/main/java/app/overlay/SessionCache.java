package app.overlay;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The film's live data (nvf-live answers), written by the poller thread and read by the board
 * every frame: per section ("queue", "ticker", "transit", "transport") its version and data
 * (positions), the versions held (entries, sent back as have=), and how many answers came in
 * (generation). An answer counts until one poll interval and a minute after it was last confirmed.
 */
public final class SessionCache {
    public volatile Map entries = new TreeMap();
    public final Map positions = new ConcurrentHashMap();
    public volatile long generation;
    public volatile String current = "";

    /** A new endpoint starts over: nothing is held for it yet. */
    public final void setCurrent(String key) {
        if (!key.equals(this.current)) {
            this.current = key;
            this.entries = new TreeMap();
            this.positions.clear();
        }
    }

    /** 304: everything held is still current as of now. */
    public final void markFresh(long now) {
        for (Object o : this.positions.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            PositionInfo p = (PositionInfo) e.getValue();
            this.positions.put(e.getKey(), new PositionInfo(p.version, p.node, now, now + (p.endTime - p.startTime)));
        }
    }

    /**
     * Takes a 200 answer: {v{section: version}, poll_ms, server_time_ms, section: data …}. Returns
     * the delay the server asks for (poll_ms), or null.
     */
    public final Long update(String body, long now) {
        JsonParser parser = new JsonParser(body);
        parser.skipWhitespace();
        JsonValue doc = new JsonValue(parser.readValue());
        JsonValue poll = doc.get("poll_ms");
        long keepMs = 60000L + Math.min(600000L, Math.max(1000L, (long) poll.asDouble(5000.0)));
        TreeMap have = new TreeMap(this.entries);
        for (String key : doc.keys()) {
            if (key.equals("v") || key.equals("poll_ms") || key.equals("server_time_ms")) {
                continue;
            }
            String version = doc.get("v").get(key).asString("");
            this.positions.put(key, new PositionInfo(version, doc.get(key), now, now + keepMs));
            if (version.length() > 0) {
                have.put(key, version);
            }
        }
        this.entries = have;
        this.generation++;
        return poll.isNumber() ? Long.valueOf((long) poll.asDouble(0.0)) : null;
    }

    /** The data of a section while it counts, else null. */
    public final JsonValue getData(String widget, long now) {
        PositionInfo p = (PositionInfo) this.positions.get(widget);
        return p != null && now < p.endTime && p.node.isNotNull() ? p.node : null;
    }
}
