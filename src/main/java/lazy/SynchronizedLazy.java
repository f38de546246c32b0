/*
 * Caches the result of a Producer on the first getValue call. The volatile value holds the shared
 * Uninitialized marker until it is set, and reads skip the lock once it is set. The lock is this
 * object unless another is given, so only one thread runs the producer.
 */
package lazy;

import java.io.Serializable;

import functions.Producer;
import internal.Checks;

final class SynchronizedLazy<T> implements LazyValue<T>, Serializable {
    private Producer initializer;
    private volatile Object value = Uninitialized.uninitialized;
    private final Object lock;

    public SynchronizedLazy(Producer initializer, Object lock) {
        Checks.checkParameterNotNull(initializer, "initializer");
        this.initializer = initializer;
        this.lock = lock == null ? this : lock;
    }

    public boolean isInitialized() {
        return value != Uninitialized.uninitialized;
    }

    public T getValue() {
        Object current = value;
        if (current != Uninitialized.uninitialized) {
            return (T) current;
        }

        synchronized (lock) {
            Object result = value;
            if (value == Uninitialized.uninitialized) {
                // If produce throws, the marker and initializer stay in place, so a later call
                // retries.
                value = initializer.produce();
                result = value;
                initializer = null;
            }
            return (T) result;
        }
    }

    public String toString() {
        return this.isInitialized() ? String.valueOf(value) : "Lazy value not initialized yet.";
    }
}
