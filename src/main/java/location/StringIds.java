package location;

/**
 * Plain int fields, not final, so any code can reassign them.
 */
public abstract class StringIds {
    public static int stringResId1 = 2131624005;
    public static int stringResId2 = 2131624006;
    public static int stringResId3 = 2131624007;
    public static int stringResId4 = 2131624008;
    public static int stringResId5 = 2131624009;
    public static int stringResId6 = 2131624010;
    public static int stringResId7 = 2131624012;
}
