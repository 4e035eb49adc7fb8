/*
 * Screen-turn state of the status refresh (TaskRunner kind 5). forcedTurn (-1 = none) is the turn
 * that overrides options.screen.turn, the same value as PlayerHelper.savedTurn; nativePosition is
 * the position the panel shows without any turn.
 */
package app.overlay

object ScreenOrientation {
    @JvmStatic
    var forcedTurn: Int
        get() = PlayerHelper.savedTurn
        set(value) {
            PlayerHelper.savedTurn = value
        }

    @JvmField
    var nativePosition = 0
}
