/*
 * Creates a Notification.Builder for the given context and channel ID, setting no other options.
 */
package location;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        // Notification.Builder(Context, String) requires API level 26.
        return new Notification.Builder(context, channelId);
    }
}
