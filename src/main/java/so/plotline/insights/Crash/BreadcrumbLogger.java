/*
 * Keeps a bounded in-memory trail of breadcrumbs, prefixed "screen:" or "event:", for crash
 * reports. Writes and reads are both synchronized on the class.
 */
package so.plotline.insights.Crash;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the last screens and events in memory, oldest first, for crash reports.
 */
public class BreadcrumbLogger {
    public static final int MAX_BREADCRUMBS = 50;
    private static final LinkedList<String> breadcrumbs = new LinkedList<>();

    public static void logScreen(String screen) {
        add("screen:" + screen);
    }

    public static void logEvent(String event) {
        add("event:" + event);
    }

    public static synchronized List<String> getBreadcrumbs() {
        return new ArrayList<>(breadcrumbs);
    }

    private static synchronized void add(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
        // When a 51st entry arrives the oldest is evicted, so at most 50 are kept.
        if (breadcrumbs.size() > MAX_BREADCRUMBS) {
            breadcrumbs.removeFirst();
        }
    }
}
