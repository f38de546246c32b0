/*
 * Four mutable static int fields holding numeric drawable resource identifiers.
 */
package location;

public abstract class DrawableIds {
    public static int resId1 = 2131230835;
    public static int resId2 = 2131230836;
    public static int resId3 = 2131230837;
    public static int resId4 = 2131230838;
}
