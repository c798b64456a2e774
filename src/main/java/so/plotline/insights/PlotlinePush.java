/*
 * Logs an internal event when the app's notification permission changes, comparing against the
 * last state saved in the key-value store.
 */
package so.plotline.insights;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.EventUtils;

public class PlotlinePush {
    public static final String PUSH_PERMISSION_KEY = "push_permission";

    /**
     * Reports whether notifications are allowed when that differs from what was last stored.
     */
    public static void checkPushNotificationPermission(Context context) {
        String enabled = String.valueOf(NotificationManagerCompat.from(context).areNotificationsEnabled());
        // The state is stored as "true" or "false"; when nothing is stored yet, the first check
        // differs and logs an event.
        if (enabled.equals(KeyValueStore.getString(context, PUSH_PERMISSION_KEY, null))) return;
        // The new state is saved before the event is logged, so a log that fails is not retried on
        // the next check.
        KeyValueStore.putString(context, PUSH_PERMISSION_KEY, enabled);
        try {
            EventUtils.logInternalEvent("Push Permission Changed",
                    new JSONObject().put("enabled", Boolean.parseBoolean(enabled)), null);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
