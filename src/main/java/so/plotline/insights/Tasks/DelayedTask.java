package so.plotline.insights.Tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the action on the main thread after the delay, without holding the thread it runs on.
 */
public class DelayedTask implements Runnable {
    public final Runnable action;
    public final int delayMs;

    public DelayedTask(Runnable action, int delayMs) {
        this.action = action;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        // This only schedules the action, so run returns at once on any thread.
        new Handler(Looper.getMainLooper()).postDelayed(action, delayMs);
    }
}
