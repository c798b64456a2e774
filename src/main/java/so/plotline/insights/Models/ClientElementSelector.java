package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Finds a flow's anchor on screen by the text it shows.
 */
public class ClientElementSelector {
    public String text;

    public ClientElementSelector(JSONObject selector) {
        text = selector.optString("text", "");
    }

    /**
     * No selector, or a null or empty text, is not an anchor.
     */
    public static boolean isValid(ClientElementSelector selector) {
        return selector != null && selector.text != null && !selector.text.isEmpty();
    }
}
