package app.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Every variant runs the same wrapped function and returns Unit.INSTANCE. The variant value does not
 * change the result.
 */
public final class DelegatingSupplier extends kotlin.jvm.internal.Lambda implements Function0 {
    public final int variant;
    public final kotlin.jvm.functions.Function0 $initializer;

    public DelegatingSupplier(kotlin.jvm.functions.Function0 lambda, int variant) {
        super(0);
        this.variant = variant;
        this.$initializer = lambda;
    }

    @Override
    public final Object invoke() {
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
