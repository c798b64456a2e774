package so.plotline.insights.Helpers;

import java.util.LinkedHashMap;
import java.util.Map;

public class DebugParamBuilder {

    /**
     * Turns key, value pairs into a map; pairs whose value is null are left out.
     */
    public static Map<String, String> build(String... keyValues) {
        Map<String, String> params = new LinkedHashMap<>();
        // A trailing key with no value is ignored, so ("a", "1", "b") gives {a=1}. Insertion order
        // is kept.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                params.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return params;
    }
}
