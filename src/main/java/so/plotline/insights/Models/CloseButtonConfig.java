/*
 * Holds close-button settings parsed from JSON; the no-argument form gives a hidden, non-fixed
 * button with an empty URL and zero size.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseButtonConfig {
    public boolean isFixed;
    public String closeButtonUrl ="";
    public int closeButtonHeight = 0;
    public int closeButtonWidth = 0;
    public boolean showCloseButton;

    public CloseButtonConfig() {
        isFixed = false;
        showCloseButton = false;
    }

    public CloseButtonConfig(JSONObject data) {
        // All five keys are required and read in order, and the first missing or mistyped one
        // silently ends parsing; for example, a missing closeButtonUrl leaves the URL empty and
        // both sizes 0.
        try {
            isFixed = data.getBoolean("isFixed");
            showCloseButton = data.getBoolean("showCloseButton");
            closeButtonUrl = data.getString("closeButtonUrl");
            closeButtonHeight = data.getInt("closeButtonHeight");
            closeButtonWidth = data.getInt("closeButtonWidth");

        } catch (JSONException e) {
        }
    }
}
