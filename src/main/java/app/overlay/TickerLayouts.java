package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Departure lists of the live board's slot widgets: prepare() turns the transit answer into lines
 * (one Group of TransitDeparture per line, kept while the answer's key stays the same), draw()
 * shows the next departures of all lines in a slot. setItems() keeps the layout's fixed ticker items.
 */
public final class TickerLayouts {
    public List items = new ArrayList();
    public String preparedKey;
    public RouteLists prepared;
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public final void setItems(List items) {
        this.items = items;
    }

    public final RouteLists prepare(String key, JsonValue data) {
        if (data == null) {
            return null;
        }
        if (key != null && key.equals(this.preparedKey)) {
            return this.prepared;
        }
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.ROOT);
        LinkedHashMap<String, List> lines = new LinkedHashMap<>();
        for (JsonValue row : data.get("rows").asList()) {
            if (row.get("cancelled").asBoolean(false)) {
                continue;
            }
            String line = row.get("line").asString("");
            long at = (long) row.get("at").asDouble(0.0) + (long) row.get("delay_s").asDouble(0.0);
            lines.computeIfAbsent(line, k -> new ArrayList()).add(new TransitDeparture(line, row.get("to").asString(""),
                    row.get("mode").asString("bus"), at, hm.format(new Date(at * 1000L)),
                    (int) row.get("stops").asDouble(0.0), row.get("delay_s").exists(), row.get("stop").asString("")));
        }
        ArrayList routes = new ArrayList();
        for (Map.Entry<String, List> entry : lines.entrySet()) {
            routes.add(new Group(entry.getValue()));
        }
        ArrayList stops = new ArrayList();
        for (JsonValue notice : data.get("notices").asList()) {
            stops.add(notice.asString(""));
        }
        this.preparedKey = key;
        this.prepared = new RouteLists(routes, stops);
        return this.prepared;
    }

    public final void draw(Canvas canvas, ScreenConfig board, String widget, TextStyle style, RouteLists state,
            ColorPalette colors, TypefaceFactory fonts, String lang, boolean rtl, long now) {
        List departures = state != null ? TransportModes.recentItemsOf(state, now) : new ArrayList();
        canvas.save();
        canvas.translate(style.x, style.y);
        if (style.rotation != 0.0f) {
            canvas.rotate(style.rotation, style.width / 2.0f, style.height / 2.0f);
        }
        boolean dark = style.light ? false : colors.isDark();
        this.fill.setColor(colors.color(dark ? "surface2" : "bg", 0.94f));
        this.rect.set(0.0f, 0.0f, style.width, style.height);
        canvas.drawRoundRect(this.rect, 22.0f, 22.0f, this.fill);
        int ink = style.color != null ? style.color : colors.color("ink", 1.0f);
        int accent = style.accent != null ? style.accent : colors.color("accent", 1.0f);
        float size = style.fontSize > 0.0f ? style.fontSize : 24.0f;
        float pad = size;
        this.text.setTypeface(TypefaceFactory.getTypefaceDefault(fonts, "body", 600, rtl, size, false, 112));
        this.text.setTextSize(size * 0.8f);
        this.text.setColor(colors.color("ink_muted", 1.0f));
        canvas.drawText(board.localized(lang, "departures").toUpperCase(Locale.ROOT), pad, pad * 1.6f, this.text);
        float rowHeight = Math.max(size * 1.8f, (style.height - pad * 2.4f) / Math.max(1, style.count));
        float y = pad * 2.4f;
        int shown = 0;
        for (Object item : departures) {
            if (shown >= style.count || y + rowHeight > style.height) {
                break;
            }
            TransitDeparture departure = (TransitDeparture) item;
            y += rowHeight;
            this.fill.setColor(TransportModes.colorOf(departure.mode));
            float badge = Math.max(size * 2.4f, this.text.measureText(departure.line) + size);
            this.rect.set(pad, y - size * 1.2f, pad + badge, y + size * 0.3f);
            canvas.drawRoundRect(this.rect, 10.0f, 10.0f, this.fill);
            this.text.setTextSize(size);
            this.text.setColor(-1);
            canvas.drawText(departure.line, pad + (badge - this.text.measureText(departure.line)) / 2.0f, y, this.text);
            int minutes = departure.minutesUntil(now);
            String when = minutes > 0 ? board.localized(lang, "min").replace("{n}", String.valueOf(minutes)) : board.localized(lang, "now");
            this.text.setColor(accent);
            float whenWidth = this.text.measureText(when);
            canvas.drawText(when, style.width - pad - whenWidth, y, this.text);
            this.text.setColor(ink);
            float room = style.width - pad * 3.0f - badge - whenWidth;
            canvas.drawText(TextUtils.ellipsize(departure.destination, this.text, Math.max(0.0f, room), TextUtils.TruncateAt.END).toString(),
                    pad * 2.0f + badge, y, this.text);
            shown++;
        }
        if (shown == 0 && state != null && !state.stops.isEmpty()) {
            this.text.setTextSize(size);
            this.text.setColor(ink);
            canvas.drawText(TextUtils.ellipsize(String.valueOf(state.stops.get(0)), this.text, style.width - pad * 2.0f,
                    TextUtils.TruncateAt.END).toString(), pad, pad * 2.4f + rowHeight, this.text);
        }
        canvas.restore();
    }
}
