package app.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * A log sink of the film code: every line goes to the view's log (files/tpl-perf.log). kind names
 * the part that logs (0-12: playlists, video, reports, commands, BLE, live data and checker).
 */
public final class StringLambda extends Lambda implements Function1, app.logging.Logger {
    public final FilmPlayerView view;
    public final int kind;

    public StringLambda(FilmPlayerView view, int kind) {
        super(1);
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object line) {
        this.view.logLine(String.valueOf(line));
        return Unit.INSTANCE;
    }

    public final Object b(Object line) {
        return invoke(line);
    }

    @Override
    public final void log(String line) {
        invoke(line);
    }

    @Override
    public final void info(String line) {
        invoke(line);
    }
}
