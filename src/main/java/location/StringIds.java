/*
 * Mutable static int fields holding string resource identifiers for the location permission
 * dialog's title, body texts, action buttons and system dialog hint.
 */
package location;

public abstract class StringIds {
    public static int location_action_allow = 2131624005;
    public static int location_action_later = 2131624006;
    public static int location_action_open_settings = 2131624007;
    public static int location_always_denied_body = 2131624008;
    public static int location_need_fine_body = 2131624009;
    public static int location_permission_title = 2131624010;
    public static int location_system_dialog_hint = 2131624012;
}
