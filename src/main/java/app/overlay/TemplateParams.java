package app.overlay;

import android.content.Intent;

import java.util.ArrayList;

/**
 * The TplLabActivity intent extras, read once. Each extra has the name of its field. Without
 * extras the lab plays the nvf film for channel (primary language) "en": source "nvf", content
 * "ln", palette "default", a stats line every 10 s and a package check every 60 s.
 */
public final class TemplateParams {
    /** "nvf" plays the film store; anything else plays the assets under tpl/content. */
    public final String source;
    public final String content;
    public final String playlist;
    /** The primary language of the film package. */
    public final String channel;
    public final String token;
    public final String baseUrl;
    public final String localFilm;
    /** A fixed time on the film timeline (frozen mode), or null to play. */
    public final Float tMs;
    public final Float overlayTimeMs;
    /** A fixed wall time for the scenes ("yyyy-MM-dd HH:mm" and the like), or null. */
    public final String nowOverride;
    public final String language;
    public final boolean singleLanguage;
    public final String langStyle;
    public final String paletteName;
    public final boolean fixedPalette;
    public final String secondaryPalette;
    public final long swapMs;
    public final String copyKey;
    public final String teamMemberKey;
    public final int unit;
    /** Scene keys to play, or null for all. */
    public final ArrayList<String> sceneFilter;
    public final boolean framesEnabled;
    public final boolean hud;
    public final long perfMs;
    public final long pollMs;

    public TemplateParams(Intent i) {
        this.source = stringOr(i, "source", "nvf");
        this.content = stringOr(i, "content", "ln");
        this.playlist = i.getStringExtra("playlist");
        this.channel = stringOr(i, "channel", "en");
        this.token = i.getStringExtra("token");
        this.baseUrl = i.getStringExtra("baseUrl");
        this.localFilm = i.getStringExtra("localFilm");
        this.tMs = i.hasExtra("tMs") ? Float.valueOf(i.getFloatExtra("tMs", 0.0f)) : null;
        this.overlayTimeMs = i.hasExtra("overlayTimeMs") ? Float.valueOf(i.getFloatExtra("overlayTimeMs", 0.0f)) : null;
        this.nowOverride = i.getStringExtra("nowOverride");
        this.language = i.getStringExtra("language");
        this.singleLanguage = i.getBooleanExtra("singleLanguage", false);
        this.langStyle = i.getStringExtra("langStyle");
        this.paletteName = stringOr(i, "paletteName", "default");
        this.fixedPalette = i.getBooleanExtra("fixedPalette", false);
        this.secondaryPalette = i.getStringExtra("secondaryPalette");
        this.swapMs = i.getLongExtra("swapMs", 0L);
        this.copyKey = i.getStringExtra("copyKey");
        this.teamMemberKey = i.getStringExtra("teamMemberKey");
        this.unit = i.getIntExtra("unit", -1);
        String scenes = i.getStringExtra("sceneFilter");
        if (scenes != null) {
            this.sceneFilter = new ArrayList<>();
            for (String key : scenes.split(",")) {
                if (!key.trim().isEmpty()) {
                    this.sceneFilter.add(key.trim());
                }
            }
        } else {
            this.sceneFilter = null;
        }
        this.framesEnabled = i.getBooleanExtra("framesEnabled", true);
        this.hud = i.getBooleanExtra("hud", false);
        this.perfMs = i.getLongExtra("perfMs", 10000L);
        this.pollMs = i.getLongExtra("pollMs", 60000L);
    }

    private static String stringOr(Intent i, String name, String def) {
        String v = i.getStringExtra(name);
        return v != null ? v : def;
    }
}
