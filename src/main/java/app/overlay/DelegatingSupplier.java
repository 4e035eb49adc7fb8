package app.overlay;

import kotlin.Unit;

/**
 * Every variant runs the same wrapped function and returns Unit.INSTANCE. The variant value does not
 * change the result.
 */
public final class DelegatingSupplier extends kotlin.jvm.internal.Lambda implements g.a_2 {
    public final int variant;
    public final kotlin.jvm.functions.Function0 $initializer;

    public DelegatingSupplier(kotlin.jvm.functions.Function0 lambda, int variant) {
        super(0);
        this.variant = variant;
        this.$initializer = lambda;
    }

    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                this.$initializer.invoke();
                return Unit.INSTANCE;
            case 1:
                this.$initializer.invoke();
                return Unit.INSTANCE;
            default:
                this.$initializer.invoke();
                return Unit.INSTANCE;
        }
    }
}
