package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * How a step or title is laid out: alignment "START", "CENTER" or "END", and its video.
 */
public class StepLayout {
    public String alignment = "START";
    public String videoUrl = "";
    public VideoPlayerConfig videoPlayerConfig;

    /**
     * Defaults: START alignment, no video URL and a null player config.
     */
    public StepLayout() {
    }

    public StepLayout(JSONObject layout) {
        alignment = layout.optString("alignment", "START");
        videoUrl = layout.optString("videoUrl", "");
        JSONObject config = layout.optJSONObject("videoPlayerConfig");
        // The player config stays null when the layout has none.
        if (config != null) {
            videoPlayerConfig = new VideoPlayerConfig(config);
        }
    }
}
