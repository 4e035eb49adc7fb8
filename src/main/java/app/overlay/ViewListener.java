package app.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * A callback of the film view. Kinds 0 and 1 (commands) give the player state; 2 gives the live
 * endpoint of the board on screen (null without one); 3 (package in sync) attaches the catalogue; 4 (store blocked) ends the film with
 * result 20055 (ViewTask 1).
 */
public final class ViewListener extends Lambda implements Function0 {
    public final FilmPlayerView view;
    public final int kind;

    public ViewListener(FilmPlayerView view, int kind) {
        super(0);
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
            case 1:
                return PlayerUtil.state;
            case 2: {
                ScreenConfig board = this.view.infoBar.board;
                return board != null ? new LiveEndpoint(board.endpoint, board.pollMs) : null;
            }
            case 3:
                this.view.mainHandler.post(this.view::attachCatalog);
                return Unit.INSTANCE;
            default:
                this.view.mainHandler.post(new ViewTask(this.view, 1));
                return Unit.INSTANCE;
        }
    }

}
