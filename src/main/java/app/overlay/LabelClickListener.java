/*
 * Click handler for a keyed label: it runs the owner panel's action for its key, passing the title
 * mapped to that key.
 */
package app.overlay;

import android.view.View;


import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class LabelClickListener implements View.OnClickListener {
    public final OverlayMenu owner;
    public final String key;
    public final Map titles;

    public LabelClickListener(OverlayMenu panel, String key, Map titles) {
        this.owner = panel;
        this.key = key;
        this.titles = titles;
    }

    @Override
    public final void onClick(View view) {
        OverlayMenu panel = this.owner;
        Intrinsics.checkNotNullParameter(panel, "this$0");
        String key = this.key;
        Intrinsics.checkNotNullParameter(key, "$k");
        Map title = this.titles;
        Intrinsics.checkNotNullParameter(title, "$title");
        // Without a title entry the key doubles as the name, e.g. key "b" missing from titles
        // gives runAction("b", "b").
        String name = (String) title.get(key);
        panel.runAction(key, name == null ? key : name);
    }
}
