package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Names the composite events that an event's properties make.
 */
public class CompositeEventMatcher {

    /**
     * A definition {"name", "properties": {...}} matches when each of its properties equals the
     * event's, compared as text.
     */
    public static List<String> match(ArrayList<JSONObject> definitions, JSONObject properties) {
        List<String> names = new ArrayList<>();
        for (JSONObject definition : definitions) {
            JSONObject required = definition.optJSONObject("properties");
            String name = definition.optString("name", "");
            // Definitions with no properties or no name are skipped.
            if (required == null || name.isEmpty()) continue;
            boolean matches = true;
            Iterator<String> keys = required.keys();
            // Checking stops at the first mismatch. An empty properties object matches every
            // event.
            while (keys.hasNext() && matches) {
                String key = keys.next();
                // Values are compared as text, so 1 and "1" match. properties must not be null.
                matches = properties.has(key) && properties.optString(key).equals(required.optString(key));
            }
            if (matches) names.add(name);
        }
        return names;
    }
}
