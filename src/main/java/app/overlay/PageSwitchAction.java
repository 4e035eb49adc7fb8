package app.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import no.noviera.player.MainActivity;

public final class PageSwitchAction extends Lambda implements Function0 {
    public final boolean loading;
    public final MainActivity activity;
    public final Function0 onDone;
    public final ListItem channel;

    public PageSwitchAction(boolean loading, MainActivity activity, Function0 onDone, ListItem channel) {
        super(0);
        this.loading = loading;
        this.activity = activity;
        this.onDone = onDone;
        this.channel = channel;
    }

    @Override
    public final Object invoke() {
        boolean loading = this.loading;
        MainActivity activity = this.activity;
        // While loading, the overlay is only hidden. Otherwise the pending launch is marked
        // "layout", onDone runs, and then the channel is clicked.
        if (loading) {
            activity.hideOverlay(true);
        } else {
            activity.hideOverlay(false);
            activity.pendingLaunch = "layout";
            this.onDone.invoke();
            // channels must be initialized. If it is not, the exception is thrown after onDone has
            // already run.
            ChannelOverlay channelOverlay = activity.channels;
            if (channelOverlay != null) {
                channelOverlay.onItemClick(this.channel);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("channels");
                throw null;
            }
        }
        return Unit.INSTANCE;
    }
}
