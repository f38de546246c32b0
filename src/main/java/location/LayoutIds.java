package location;

/**
 * A plain, non-final static field, so any code can reassign it.
 */
public abstract class LayoutIds {
    public static int layoutResId = 2131427359;
}
