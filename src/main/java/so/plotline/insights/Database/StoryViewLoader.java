package so.plotline.insights.Database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

/**
 * Loads the highest slide index seen of each story; stories never seen are absent. The map is
 * handed back on the main thread.
 */
public class StoryViewLoader implements Runnable {
    public static final String PROGRESS_PREFIX = "story_progress:";

    public final List<Story> stories;
    public final Callback callback;

    public interface Callback {
        void onLoaded(Map<String, Integer> slideIndexes);
    }

    public StoryViewLoader(List<Story> stories, Callback callback) {
        this.stories = stories;
        this.callback = callback;
    }

    public static int getSeenSlideIndex(Context context, String storyId) {
        // -1 marks a story never seen; run() leaves such stories out of the map.
        return Integer.parseInt(KeyValueStore.getString(context, PROGRESS_PREFIX + storyId, "-1"));
    }

    /**
     * Keeps the highest index: a slide seen again does not lower it.
     */
    public static void saveSeenSlideIndex(Context context, String storyId, int slideIndex) {
        // Stored 3: saving 1 leaves 3, while saving 5 stores 5.
        if (slideIndex > getSeenSlideIndex(context, storyId)) {
            KeyValueStore.putString(context, PROGRESS_PREFIX + storyId, String.valueOf(slideIndex));
        }
    }

    @Override
    public void run() {
        Context context = Plotline.getInstance().getContext();
        Map<String, Integer> slideIndexes = new HashMap<>();
        for (Story story : stories) {
            int seen = getSeenSlideIndex(context, story.id);
            if (seen >= 0) slideIndexes.put(story.id, seen);
        }
        // Posted to the main looper whatever thread run() is on, so the callback always runs
        // there.
        new Handler(Looper.getMainLooper()).post(() -> callback.onLoaded(slideIndexes));
    }
}
