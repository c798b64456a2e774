package so.plotline.insights.Tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * The SDK's one background thread: network calls, the local store and the element search run
 * on it in order.
 */
public class TaskExecutor {
    /**
     * A single thread runs tasks in submission order. As a daemon thread, it does not keep the
     * process alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "insights-sdk-tasks");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task) {
        submit(task);
    }

    /**
     * A task that throws is logged; the thread goes on with the next one.
     */
    public static Future<?> submit(Runnable task) {
        return executor.submit(() -> {
            try {
                task.run();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }
}
