package lazy;

/**
 * The type with only one value: the Unit object.
 */
public final class UnitObject {
    public static final UnitObject instance = new UnitObject();

    /**
     * The private constructor keeps instance the only value.
     */
    private UnitObject() {
    }

    public String toString() {
        return "kotlin.Unit";
    }
}
