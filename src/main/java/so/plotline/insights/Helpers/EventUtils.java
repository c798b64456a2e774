package so.plotline.insights.Helpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Tasks.MetricDispatcher;

public class EventUtils {

    /**
     * Throws JSONException when an element cannot be read as a string.
     */
    public static List<String> toStringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Copies the properties without null or nested values; a null object stays null.
     */
    public static JSONObject sanitize(JSONObject properties) throws JSONException {
        if (properties == null) {
            return null;
        }
        JSONObject clean = new JSONObject();
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = properties.opt(key);
            // JSONObject.NULL is checked apart from null because opt returns it for explicit JSON
            // nulls.
            if (value == null || value == JSONObject.NULL || value instanceof JSONObject
                    || value instanceof JSONArray) {
                continue;
            }
            clean.put(key, value);
        }
        return clean;
    }

    /**
     * Drops, in place, every campaign whose id was already seen earlier in the list.
     */
    public static void filterCampaigns(List<Campaign> campaigns) {
        Set<String> seen = new HashSet<>();
        // Set.add returns false for a repeated id, so only the first campaign with each id stays.
        campaigns.removeIf(campaign -> !seen.add(campaign.campaignId));
    }

    /**
     * Sorts in place by priority, highest first; equal priorities keep their order.
     */
    public static void sortCampaigns(List<Campaign> campaigns) {
        // b and a are swapped for descending order; Integer.compare avoids the overflow a
        // subtraction could hit with extreme priorities.
        campaigns.sort((a, b) -> Integer.compare(b.priority, a.priority));
    }

    /**
     * Sends an event of the SDK's own as a metric, its data and labels as properties.
     */
    public static void logInternalEvent(String name, JSONObject data, JSONObject labels) {
        try {
            JSONObject properties = new JSONObject();
            // Labels are copied after data, so a key found in both takes the label's value.
            for (JSONObject source : new JSONObject[]{data, labels}) {
                if (source == null) continue;
                Iterator<String> keys = source.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, source.get(key));
                }
            }
            JSONObject event = new JSONObject().put("eventName", name).put("properties", properties);
            MetricDispatcher.dispatch(new MetricEvent(event));
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Rejects null and empty ids; a blank id such as " " passes.
     */
    public static void validateId(String id) throws JSONException {
        if (id == null || id.isEmpty()) {
            throw new JSONException("Invalid id: " + id);
        }
    }
}
