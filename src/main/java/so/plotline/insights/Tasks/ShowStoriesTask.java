/*
 * Searches the widgets for a stories widget that holds the story id, then reports the story list,
 * its settings and the story and slide positions to the callback.
 */
package so.plotline.insights.Tasks;

import java.util.List;

import org.json.JSONObject;

import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.Story;

/**
 * Finds the stories widget holding a story, and where to start in it.
 */
public class ShowStoriesTask implements Runnable {
    public final String storyId;
    public final String slideId;
    public final List<WidgetData> widgetsData;
    public final Callback callback;

    public interface Callback {
        void onResult(List<Story> stories, StorySettings storySettings, int storyIndex, int slideIndex);
    }

    public ShowStoriesTask(String storyId, String slideId, List<WidgetData> widgetsData, Callback callback) {
        this.storyId = storyId;
        this.slideId = slideId;
        this.widgetsData = widgetsData;
        this.callback = callback;
    }

    /**
     * Starts on the slide with the slide id, else the first; nulls when no widget holds the story.
     */
    @Override
    public void run() {
        for (WidgetData data : widgetsData) {
            // Only widgets of type "STORIES" are searched, and the first one holding the id wins,
            // in list order.
            if (!"STORIES".equals(data.widget.widgetType)) continue;
            List<Story> stories = data.widget.storiesContent.stories;
            for (int i = 0; i < stories.size(); i++) {
                Story story = stories.get(i);
                if (!story.id.equals(storyId)) continue;
                int slideIndex = 0;
                for (int j = 0; j < story.slides.size(); j++) {
                    JSONObject slide = story.slides.get(j);
                    // There is no break, so when several slides share the id the last one wins; a
                    // slideId that matches nothing, or is null, leaves the start at 0.
                    if (slide.optString("slideId").equals(slideId)) slideIndex = j;
                }
                // The callback runs once, on the thread running this task.
                callback.onResult(stories, data.widget.storiesContent.storySettings, i, slideIndex);
                return;
            }
        }
        // When nothing is found, the callback gets null lists and zeros; callers tell a miss by
        // the null list.
        callback.onResult(null, null, 0, 0);
    }
}
