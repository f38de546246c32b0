package lazy;

/**
 * Represents a value with lazy initialization.
 */
public interface LazyValue<T> {
    /**
     * Gets the lazily initialized value.
     * Once the value was initialized it does not change.
     */
    T getValue();
}
