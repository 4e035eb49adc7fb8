package app.logging;

/**
 * Log sink of the film code (ScenePlaylist, PlayReportQueue); FilmPlayerView hands in a StringLambda.
 */
public interface Logger {
    void log(String line);

    void info(String line);
}
