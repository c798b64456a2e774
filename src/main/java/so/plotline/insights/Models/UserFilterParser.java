package so.plotline.insights.Models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.EventLogTask;
import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Plotline;

/**
 * Parses user filters: {"type": "ATTRIBUTE" | "EVENT", "key", "operator", "value"}.
 */
public class UserFilterParser {

    public static class UserFilter {
        public String type;
        public String key;
        public String operator;
        public String value;

        /**
         * Attributes are read from the attribute store, events as their count in the event log.
         * Attributes compare as text for (not) equals, an attribute never set equalling nothing;
         * every other comparison is of numbers, which an unset attribute or text fails.
         */
        public boolean matches(Context context) {
            // Compared case-sensitively; parse only lets ATTRIBUTE through otherwise.
            boolean isEvent = type.equals("EVENT");
            // Event counts are never null, so only an unset attribute reaches the null branch.
            String actual = isEvent
                    ? String.valueOf(EventLogTask.getEventCount(context, key))
                    : KeyValueStore.getString(context, Plotline.ATTRIBUTE_PREFIX + key, null);
            if (actual == null) {
                // An unset attribute matches NOT_EQUALS only.
                return operator.equals("NOT_EQUALS");
            }
            if (!isEvent && (operator.equals("EQUALS") || operator.equals("NOT_EQUALS"))) {
                // Attributes compare as exact text, so "5" does not equal "5.0"; event counts go
                // on to the numeric check, where they do.
                return actual.equals(value) == operator.equals("EQUALS");
            }
            double actualNumber, expectedNumber;
            try {
                actualNumber = Double.parseDouble(actual);
                // An empty or non-numeric value fails every numeric comparison.
                expectedNumber = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return false;
            }
            switch (operator) {
                case "EQUALS":
                    return actualNumber == expectedNumber;
                case "NOT_EQUALS":
                    return actualNumber != expectedNumber;
                case "GREATER_THAN":
                    return actualNumber > expectedNumber;
                case "LESS_THAN":
                    return actualNumber < expectedNumber;
                default:
                    // Unknown operators never match.
                    return false;
            }
        }
    }

    /**
     * Entries without a known type, a key or an operator are dropped.
     */
    public static List<UserFilter> parse(JSONArray filters) {
        List<UserFilter> parsed = new ArrayList<>();
        for (int i = 0; i < filters.length(); i++) {
            JSONObject json = filters.optJSONObject(i);
            if (json == null) continue;
            UserFilter filter = new UserFilter();
            filter.type = json.optString("type", "");
            filter.key = json.optString("key", "");
            filter.operator = json.optString("operator", "");
            filter.value = json.optString("value", "");
            // Type names must match exactly; a missing value is kept as empty.
            if (!(filter.type.equals("ATTRIBUTE") || filter.type.equals("EVENT"))
                    || filter.key.isEmpty() || filter.operator.isEmpty()) continue;
            parsed.add(filter);
        }
        return parsed;
    }
}
