package app.overlay;

/**
 * Every variant runs the same wrapped function and returns a.i.c. The variant value does not
 * change the result.
 */
public final class DelegatingSupplier extends h.b_2 implements g.a_2 {
    public final int variant;
    public final g.a_2 $initializer;

    public DelegatingSupplier(h.b_2 lambda, int variant) {
        super(0);
        this.variant = variant;
        // The lambda must also implement g.a_2, or this cast throws ClassCastException.
        this.$initializer = (g.a_2) lambda;
    }

    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                this.$initializer.a();
                return a.i.c;
            case 1:
                this.$initializer.a();
                return a.i.c;
            default:
                this.$initializer.a();
                return a.i.c;
        }
    }
}
