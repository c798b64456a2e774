package so.plotline.insights.Helpers;

import android.app.ActivityManager;

public class VisibilityHelper {

    /**
     * Whether the app's process is still visible to the user, as the system ranks it.
     */
    public static boolean isVisible() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Lower importance values rank higher, so both foreground and visible processes pass.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
