package internal;

/**
 * Marks the parameter list of a default-argument constructor bridge; never instantiated.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
