package app.overlay;

/** State of a cached media file: present and verified, absent, or present with the wrong hash. */
public enum FileStatus {
    OK,
    MISSING,
    CORRUPT,
}
