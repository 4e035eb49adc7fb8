package g;

/** A two-argument function, c(x, y); schedule(runnable, delay) calls it. */
public interface c {
    Object c(Object first, Object second);

    default void schedule(Runnable runnable, long delayMs) {
        c(runnable, Long.valueOf(delayMs));
    }
}
