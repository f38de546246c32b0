package lazy;

/**
 * Placeholder object used to signal that the lazy value was not yet computed.
 */
public final class Uninitialized {
    /**
     * Compared by identity, so null remains a valid computed value.
     */
    public static final Uninitialized uninitialized = new Uninitialized();

    private Uninitialized() {
    }
}
