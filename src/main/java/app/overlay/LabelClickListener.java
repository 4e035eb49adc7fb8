package app.overlay;

import android.view.View;

import h.a_2;

import java.util.Map;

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
        a_2.g(panel, "this$0");
        String key = this.key;
        a_2.g(key, "$k");
        Map title = this.titles;
        a_2.g(title, "$title");
        String name = (String) title.get(key);
        panel.runAction(key, name == null ? key : name);
    }
}
