package lazy;

public abstract class TuplesKt {
    /**
     * Returns a 2-tuple of the specified [first] and [second] values.
     */
    public static final <A, B> Pair<A, B> pair(A first, B second) {
        // Same as calling the Pair constructor directly.
        return new Pair<A, B>(first, second);
    }
}
