/*
 * Collects metric events from any thread and posts them as one JSON array when flush is called.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.ApiClient;

/**
 * Holds metric events until the next flush posts them together.
 */
public class EventsBatchUploader {
    private final List<MetricEvent> batch = new ArrayList<>();

    public synchronized void add(MetricEvent event) {
        batch.add(event);
    }

    public void flush() {
        JSONArray metrics = new JSONArray();
        // The array is built and the batch cleared under one lock, so an event added meanwhile
        // lands in this flush or the next, never both.
        synchronized (this) {
            try {
                for (MetricEvent event : batch) {
                    metrics.put(event.toJson());
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
            batch.clear();
        }
        // An empty batch sends no request, and the reply is ignored.
        if (metrics.length() > 0) {
            ApiClient.postMetrics(metrics, null);
        }
    }
}
