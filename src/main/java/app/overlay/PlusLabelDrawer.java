/*
 * Serves as one of two callbacks depending on the constructor used. Built with a canvas, a number
 * and an ArcPicker, it draws the text "+number" at given coordinates with the picker's paint.
 * Built with a SceneSpec, a ScenePlaylist and a number, it reports whether every language layer
 * for that number is ready. The fields are cast on use, so each invoke form works only with the
 * objects its matching constructor stores.
 */
package app.overlay;

import android.graphics.Canvas;
import android.text.TextPaint;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class PlusLabelDrawer extends Lambda implements Function2, Function0 {

    public final Object primary;

    public final int number;

    public final Object secondary;

    public PlusLabelDrawer(Canvas canvas, int number, ArcPicker arcPicker) {
        super(2);
        this.primary = canvas;
        this.number = number;
        this.secondary = arcPicker;
    }

    @Override
    public Object invoke() {
        boolean allReady = true;
        for (LangSetting langSetting : (List<LangSetting>) ((SceneSpec) this.primary).layers) {
            String language = langSetting.language;
            SceneRenderer sceneRenderer = ((ScenePlaylist) this.secondary).getLayer(language, this.number);
            // A layer counts as ready when it is missing, has no windows, or prepareWhole returns
            // true. Any other layer makes the result false, but the loop still visits every layer.
            if (sceneRenderer == null || sceneRenderer.windows.isEmpty() || sceneRenderer.prepareWhole()) {
                continue;
            }
            allReady = false;
        }
        return Boolean.valueOf(allReady);
    }

    @Override
    public Object invoke(Object first, Object second) {
        float x = ((Number) first).floatValue();
        float y = ((Number) second).floatValue();
        StringBuilder sb = new StringBuilder();
        sb.append('+');
        sb.append(this.number);
        TextPaint textPaint = ((ArcPicker) this.secondary).textPaint;
        ((Canvas) this.primary).drawText(sb.toString(), x, y, textPaint);
        return Unit.INSTANCE;
    }

    public PlusLabelDrawer(SceneSpec sceneSpec, ScenePlaylist scenePlaylist, int number) {
        super(0);
        this.primary = sceneSpec;
        this.secondary = scenePlaylist;
        this.number = number;
    }
}
