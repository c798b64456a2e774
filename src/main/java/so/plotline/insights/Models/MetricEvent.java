package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event as sent to the metrics endpoint, stamped with the time it was made.
 */
public class MetricEvent {
    public String eventName;
    public JSONObject properties;
    public long time;

    public MetricEvent(JSONObject event) {
        eventName = event.optString("eventName", "");
        properties = event.optJSONObject("properties");
        // The time is when this object was made, not read from the JSON.
        time = System.currentTimeMillis();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("eventName", eventName).put("time", time);
        // Properties are left out when missing or not an object.
        if (properties != null) {
            json.put("properties", properties);
        }
        return json;
    }
}
