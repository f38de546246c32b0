package lazy;

import functions.Producer;
import internal.Checks;

abstract class LazyKt {
    /**
     * Creates a new lazy value that uses the specified initialization function [initializer].
     *
     * The resulting object would be synchronized on itself.
     */
    public static <T> LazyValue<T> createLazy(Producer initializer) {
        Checks.checkParameterNotNull(initializer, "initializer");
        // With no lock given, the returned instance locks on itself.
        return new SynchronizedLazy<T>(initializer, null);
    }
}
