package location;

import com.veldezo.app.R;

/**
 * Plain int fields, not final, so any code can reassign them.
 */
public abstract class ViewIds {
    public static int location_dialog_title = R.id.location_dialog_title;
    public static int location_dialog_body = R.id.location_dialog_body;
    public static int location_dialog_detail = R.id.location_dialog_detail;
    public static int location_dialog_step = R.id.location_dialog_step;
}
