package app.overlay;

/**
 * The PairResult of an accepted pairing request; it carries nothing.
 */
public final class EmptyNode extends PairResult {
    public static final EmptyNode INSTANCE = new EmptyNode();

    private EmptyNode() {
    }
}
