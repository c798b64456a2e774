/*
 * Reads a step's index, title and layout from JSON, defaulting each.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * One step of a flow or a widget.
 */
public class FlowStep {
    public Integer index;
    public String title;
    public StepLayout layout;

    public FlowStep(JSONObject step) {
        index = step.optInt("index", 0);
        title = step.optString("title", "");
        JSONObject layoutJson = step.optJSONObject("layout");
        // A step always has a layout, even when the JSON carries none.
        layout = layoutJson != null ? new StepLayout(layoutJson) : new StepLayout();
    }
}
