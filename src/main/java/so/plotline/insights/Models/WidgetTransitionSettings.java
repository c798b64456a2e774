/*
 * Holds a transition type and a duration read from JSON; missing keys give "NONE" and 0.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class WidgetTransitionSettings {
    public String type = "NONE";
    public int duration = 0;

    public WidgetTransitionSettings() {
    }

    public WidgetTransitionSettings(JSONObject settings) {
        type = settings.optString("type", "NONE");
        duration = settings.optInt("duration", 0);
    }
}
