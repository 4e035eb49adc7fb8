/*
 * A Kotlin Function0 that computes one of three values from a ScenePlaylist, chosen by mode. Mode
 * 0 reads the canvas size and returns width and height as a Pair; mode 1 builds a TypefaceFactory
 * for the Arabic font named by the first language's track; any other mode parses the live layout
 * into a ScreenConfig when the content is a TemplateProvider. Failures in modes 1 and 2 yield a
 * default font name or null instead of an exception.
 */
package app.overlay;

import java.util.Set;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class ValueLoader extends kotlin.jvm.internal.Lambda implements Function0 {
    public final int mode;
    public final ScenePlaylist scope;

    /**
     * This constructor always sets mode 2; the two-argument constructor below takes any mode.
     */
    public ValueLoader(ScenePlaylist scenePlaylist) {
        super(7);
        this.mode = 2;
        this.scope = scenePlaylist;
    }

    @Override
    public Object invoke() {
        Object obj = null;
        ScenePlaylist scenePlaylist = this.scope;
        switch (this.mode) {
            case 0: {
                JsonValue jsonValue = scenePlaylist.content.getSnapshot().get("canvas");
                int asDouble = (int) ((float) jsonValue.get("w").asDouble(1920.0f));
                int asDouble2 = (int) ((float) jsonValue.get("h").asDouble(1080.0f));
                // Only an exact 1080 by 1920 canvas yields portrait; any other size, including the
                // 1920 by 1080 defaults for missing values, returns 1920 by 1080, so a 1280 by 720
                // canvas also yields 1920 by 1080.
                if (asDouble != 1080 || asDouble2 != 1920) {
                    return new kotlin.Pair(Integer.valueOf(1920), Integer.valueOf(1080));
                }
                return new kotlin.Pair(Integer.valueOf(1080), Integer.valueOf(1920));
            }
            case 1: {
                Object fontName;
                try {
                    DataSource content = scenePlaylist.content;
                    // Any exception along this lookup chain becomes a Failure, so str turns null
                    // and the Noto pattern is chosen.
                    fontName = content.findTrack(content.getSnapshot().get("languages").item(0).asString("en")).json.get("frame").get("script").get("arabic_font").asStringOrNull();
                } catch (Throwable th) {
                    fontName = new kotlin.Result.Failure(th);
                }
                String str = (String) (!(fontName instanceof kotlin.Result.Failure) ? fontName : obj);
                // vazirmatn selects the single Vazirmatn file; any other or missing value uses the
                // NotoSansArabic name pattern with a %d placeholder.
                return new TypefaceFactory(scenePlaylist.context.getAssets(), Intrinsics.areEqual(str, "vazirmatn") ? "Vazirmatn-NL.ttf" : "NotoSansArabic-%d.ttf", 110);
            }
            default: {
                TemplateProvider templateProvider;
                DataSource content = scenePlaylist.content;
                if (content instanceof TemplateProvider) {
                    templateProvider = (TemplateProvider) content;
                } else {
                    templateProvider = null;
                }
                if (templateProvider != null) {
                    JsonValue live = templateProvider.getSnapshot().get("live");
                    Object parsed;
                    try {
                        Set knownWidgets = ScreenConfig.KNOWN_WIDGETS;
                        parsed = PlayerUtil.Companion.parseLiveLayout(live);
                    } catch (Throwable th) {
                        parsed = new kotlin.Result.Failure(th);
                    }
                    // A parse failure returns null, the same result as content that is not a
                    // TemplateProvider.
                    if (!(parsed instanceof kotlin.Result.Failure)) {
                        obj = parsed;
                    }
                    return (ScreenConfig) obj;
                }
                return obj;
            }
        }
    }

    public ValueLoader(ScenePlaylist scenePlaylist, int i) {
        super(0);
        this.mode = i;
        this.scope = scenePlaylist;
    }
}
