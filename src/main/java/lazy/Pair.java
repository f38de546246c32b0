package lazy;

import java.io.Serializable;

import internal.Checks;

/**
 * Represents a generic pair of two values.
 *
 * Pair exhibits value semantics, i.e. two pairs are equal if both components are equal.
 *
 * @param <A> type of the first value.
 * @param <B> type of the second value.
 */
public final class Pair<A, B> implements Serializable {
    /**
     * References are final, but the components themselves may be mutable, so equality can change.
     */
    private final A first;
    private final B second;

    /**
     * Creates a new instance of Pair.
     */
    public Pair(A a, B b) {
        first = a;
        second = b;
    }

    /**
     * Returns first value.
     */
    public final A getFirst() {
        return first;
    }

    /**
     * Returns second value.
     */
    public final B getSecond() {
        return second;
    }

    /**
     * Returns string representation of the Pair including its first and second values.
     */
    public String toString() {
        // Null components print as null, e.g. (null, 5).
        return "(" + first + ", " + second + ')';
    }

    /**
     * Returns first value.
     */
    public final A component1() {
        return first;
    }

    /**
     * Returns second value.
     */
    public final B component2() {
        return second;
    }


    /**
     * Returns `true` if some other object is equal to this Pair.
     * @param other the reference object with which to compare
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        // Type arguments are erased, so only the components decide equality, whatever the declared
        // types.
        if (!(other instanceof Pair)) return false;

        Pair that = (Pair) other;

        if (!Checks.areEqual(first, that.first)) return false;
        if (!Checks.areEqual(second, that.second)) return false;

        return true;
    }

    /**
     * Returns hash code of this Pair.
     */
    public int hashCode() {
        // A null component contributes 0. Example: first hash 1, second hash 2 gives 1 × 31 + 2 =
        // 33.
        int result = 0;
        if (first != null) result = first.hashCode();
        result = result * 31;
        if (second != null) result += second.hashCode();
        return result;
    }
}
