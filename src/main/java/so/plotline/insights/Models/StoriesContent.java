/*
 * Wraps a list of stories and their settings parsed from JSON, with hasStories marking whether at
 * least one story was found.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StoriesContent {
    public List<Story> stories = new ArrayList<>();
    public StorySettings storySettings = new StorySettings();
    public boolean hasStories = false;

    public StoriesContent() {
    }

    public StoriesContent(JSONObject data) {
        try {
            // Both keys must be present or the defaults stay. If storySettings fails after the
            // stories were read, the list is kept but hasStories stays false.
            if (data.has("storiesData") && data.has("storySettings")) {
                this.stories = Story.fromJsonArray(data.getJSONArray("storiesData"));
                this.storySettings = new StorySettings(data.getJSONObject("storySettings"));
                if (this.stories.size() > 0) {
                    this.hasStories = true;
                }
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
