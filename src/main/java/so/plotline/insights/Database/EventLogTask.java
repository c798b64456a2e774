/*
 * Runnable that increments a counter for every name in eventNames. Each counter is persisted as
 * text in KeyValueStore under "event_count:" plus the name.
 */
package so.plotline.insights.Database;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Plotline;

/**
 * Counts each tracked event name, the original and its composite names, in the local event log
 * that event user filters read.
 */
public class EventLogTask implements Runnable {
    public static final String COUNT_PREFIX = "event_count:";

    public final String event;
    public final Set<String> eventNames;
    public final JSONObject properties;

    public EventLogTask(String event, Set<String> eventNames, JSONObject properties) {
        this.event = event;
        this.eventNames = eventNames;
        this.properties = properties;
    }

    public static int getEventCount(Context context, String eventName) {
        // A name never counted reads as 0 through the "0" default.
        return Integer.parseInt(KeyValueStore.getString(context, COUNT_PREFIX + eventName, "0"));
    }

    @Override
    public void run() {
        Context context = Plotline.getInstance().getContext();
        for (String name : eventNames) {
            // For example, a stored "4" becomes "5", and a missing count becomes "1".
            KeyValueStore.putString(context, COUNT_PREFIX + name, String.valueOf(getEventCount(context, name) + 1));
        }
    }
}
