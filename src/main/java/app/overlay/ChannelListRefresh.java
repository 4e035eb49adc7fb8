package app.overlay;

import android.widget.LinearLayout;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * A deferred call that rebuilds one column from the captured values. Only the list reference is
 * held, so its contents at call time are what get used.
 */
public final class ChannelListRefresh extends Lambda implements Function0 {
    public final String title;
    public final LinearLayout container;
    public final List items;
    public final int position;
    public final OverlayMenu screen;

    /**
     * The arguments arrive as position, container, title, list, then panel, which is not the field
     * order.
     */
    public ChannelListRefresh(int position, LinearLayout linearLayout, String title, List list, OverlayMenu diagnosticsPanel) {
        super(0);
        this.title = title;
        this.container = linearLayout;
        this.items = list;
        this.position = position;
        this.screen = diagnosticsPanel;
    }

    @Override
    public final Object invoke() {
        OverlayMenu panel = this.screen;
        String category = this.title;
        LinearLayout column = this.container;
        List children = this.items;
        panel.fillColumns(position, column, category, children);
        return Unit.INSTANCE;
    }
}
