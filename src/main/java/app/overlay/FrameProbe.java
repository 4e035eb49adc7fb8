package app.overlay;

import java.util.ArrayList;

/**
 * running and lastPresentedNs are volatile; lastPresentedNs starts at -1.
 */
public final class FrameProbe {
    public final RetryPolicy sampler = new RetryPolicy();
    public volatile boolean running;
    public final ArrayList samples = new ArrayList();
    public volatile long lastPresentedNs = -1;
}
