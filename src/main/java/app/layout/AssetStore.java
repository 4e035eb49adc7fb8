package app.layout;

import android.content.Context;

import app.overlay.PlayerUtil;
import app.overlay.PlaylistParser;
import app.overlay.PrimaryEntryHolder;
import app.overlay.TemplateProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * Film content packaged in the app's assets, e.g. "tpl/ln": snapshot.json is an nvf package (the
 * same format the server sends) in its first language; &lt;lang&gt;.json, where present, is the
 * package of another language it lists. Media are read from &lt;dir&gt;/player/.
 */
public final class AssetStore extends TemplateProvider {
    public final String dir;

    public AssetStore(Context context, String dir) {
        super(load(context, dir));
        this.dir = dir;
    }

    private static PrimaryEntryHolder load(Context context, String dir) {
        try {
            PlaylistParser primary = PlayerUtil.parsePackageJson(read(context, dir + "/snapshot.json"));
            LinkedHashMap<String, PlaylistParser> packages = new LinkedHashMap<>();
            String lang = primary.json.get("locale").asString("en");
            packages.put(lang, primary);
            for (String other : primary.getLanguages()) {
                if (!packages.containsKey(other)) {
                    try {
                        packages.put(other, PlayerUtil.parsePackageJson(read(context, dir + "/" + other + ".json")));
                    } catch (IOException missing) {
                        // that language plays the bundle of the first one
                    }
                }
            }
            return new PrimaryEntryHolder(lang, packages);
        } catch (Exception e) {
            throw new IllegalStateException("assets " + dir + ": " + e.getMessage(), e);
        }
    }

    private static String read(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public String getLabel() {
        return this.dir;
    }
}
