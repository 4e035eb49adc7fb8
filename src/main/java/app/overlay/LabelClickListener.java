package app.overlay;

import android.view.View;

import h.Intrinsics;

import java.util.Map;

public final class LabelClickListener implements View.OnClickListener {
    public final DiagnosticsPanel owner;
    public final String key;
    public final Map titles;

    public LabelClickListener(DiagnosticsPanel panel, String key, Map titles) {
        this.owner = panel;
        this.key = key;
        this.titles = titles;
    }

    @Override
    public final void onClick(View view) {
        DiagnosticsPanel panel = this.owner;
        Intrinsics.g(panel, "this$0");
        String key = this.key;
        Intrinsics.g(key, "$k");
        Map title = this.titles;
        Intrinsics.g(title, "$title");
        String name = (String) title.get(key);
        panel.runAction(key, name == null ? key : name);
    }
}
