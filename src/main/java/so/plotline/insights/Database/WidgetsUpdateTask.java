package so.plotline.insights.Database;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Plotline;

/**
 * Puts widgets into the SDK's widget list by client element id.
 */
public class WidgetsUpdateTask implements Runnable {
    public final JSONArray widgets;
    public final boolean replaceExisting;
    public final boolean notifyListener;

    /**
     * replaceExisting: a widget replaces the one with its client element id, else that one stays;
     * notifyListener: the widgets-data listener is told afterwards.
     */
    public WidgetsUpdateTask(JSONArray widgets, boolean replaceExisting, boolean notifyListener) {
        this.widgets = widgets;
        this.replaceExisting = replaceExisting;
        this.notifyListener = notifyListener;
    }

    @Override
    public void run() {
        List<WidgetData> widgetsData = Plotline.getInstance().getWidgetsData();
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject json = widgets.optJSONObject(i);
            // Entries that are not objects, or that have no client element id, are skipped.
            if (json == null) continue;
            WidgetData data = new WidgetData(new WidgetItem(json));
            if (data.clientElementId == null) continue;
            int existing = -1;
            // When the id appears more than once, the last match is the one replaced.
            for (int j = 0; j < widgetsData.size(); j++) {
                if (data.clientElementId.equals(widgetsData.get(j).clientElementId)) existing = j;
            }
            // A new id is appended at the end whatever replaceExisting is.
            if (existing < 0) {
                widgetsData.add(data);
            } else if (replaceExisting) {
                widgetsData.set(existing, data);
            }
        }
        // The listener is told once per batch, not once per widget.
        if (notifyListener) {
            Plotline.getInstance().notifyWidgetsData();
        }
    }
}
