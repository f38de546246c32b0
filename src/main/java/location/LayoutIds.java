/*
 * One mutable static int holding the location permission dialog layout's identifier.
 */
package location;

public abstract class LayoutIds {
    public static int dialog_location_permission = 2131427359;
}
