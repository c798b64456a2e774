/*
 * Parses a story: a required storyId, optional display fields, and slides kept as raw JSON for the
 * slide helpers.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One story of a stories widget; each slide is {"slideId", "url"}.
 */
public class Story {
    public String id;
    public String title;
    public String thumbnailUrl;
    public String backgroundUrl;
    public boolean favourite;
    public List<JSONObject> slides = new ArrayList<>();

    public Story(JSONObject story) throws JSONException {
        // getString throws when storyId is missing, so the whole story fails to build.
        id = story.getString("storyId");
        title = story.optString("title", "");
        thumbnailUrl = story.optString("thumbnailUrl", "");
        backgroundUrl = story.optString("backgroundUrl", "");
        favourite = story.optBoolean("favourite", false);
        JSONArray slidesJson = story.optJSONArray("slides");
        for (int i = 0; slidesJson != null && i < slidesJson.length(); i++) {
            slides.add(slidesJson.getJSONObject(i));
        }
    }

    public static List<Story> fromJsonArray(JSONArray stories) throws JSONException {
        List<Story> list = new ArrayList<>();
        for (int i = 0; i < stories.length(); i++) {
            // One malformed story throws out of the loop, so no list is returned for the array.
            list.add(new Story(stories.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Clamps the index into the slides, 0 when there are none.
     */
    public int getSlideIndex(int index) {
        // With 3 slides, index 5 gives 2 and -1 gives 0; with none, min gives -1 and max lifts it
        // to 0.
        return Math.max(0, Math.min(index, slides.size() - 1));
    }

    public String getSlideUrl(int index) {
        if (index < 0 || index >= slides.size()) {
            return null;
        }
        String url = slides.get(index).optString("url", "");
        // An out of range index, a slide without url or an empty url all give null.
        return url.isEmpty() ? null : url;
    }
}
