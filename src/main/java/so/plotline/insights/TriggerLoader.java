/*
 * Holds the single loader dialog and dismisses it on the main thread.
 */
package so.plotline.insights;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

/**
 * The loader dialog shown while a triggered campaign is fetched.
 */
public class TriggerLoader {
    private static final TriggerLoader instance = new TriggerLoader();

    public Dialog dialog;

    public static TriggerLoader getInstance() {
        return instance;
    }

    public void dismiss() {
        Dialog loader = dialog;
        // The field is cleared at once, so a second call finds null and posts nothing.
        dialog = null;
        if (loader != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked on the main thread, since the dialog may already be closed by the time
                // this runs.
                if (loader.isShowing()) loader.dismiss();
            });
        }
    }
}
