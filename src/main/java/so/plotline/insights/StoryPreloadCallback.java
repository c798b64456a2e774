/*
 * Opens a stories dialog when asset preloading ends, whether it succeeded or not.
 */
package so.plotline.insights;

import android.app.Activity;

import java.util.List;

import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.AssetPreloader;
import so.plotline.insights.Models.StoriesContent;
import so.plotline.insights.Models.Story;

/**
 * Opens an event story once its first slide is loaded, or failed to.
 */
public class StoryPreloadCallback implements AssetPreloader.PreloadCallback {
    public final Activity activity;
    public final List<Story> stories;
    public final StoriesContent content;
    /**
     * Passed to postStoryDialog as the slide to start on.
     */
    public final int slideIndex;
    /**
     * Passed through to postStoryDialog unchanged.
     */
    public final Runnable onDismiss;
    public final Story story;

    public StoryPreloadCallback(Activity activity, List<Story> stories, StoriesContent content,
                                int slideIndex, Runnable onDismiss, Story story) {
        this.activity = activity;
        this.stories = stories;
        this.content = content;
        this.slideIndex = slideIndex;
        this.onDismiss = onDismiss;
        this.story = story;
    }

    @Override
    public void onComplete(boolean success) {
        // The success flag is not read, so a failed preload still opens the dialog; a fixed 0 is
        // passed ahead of slideIndex, and Track::clearStudyShown is handed over as a further
        // action.
        StoriesAdapter.postStoryDialog(activity, stories, content.storySettings, 0, slideIndex,
                onDismiss, Track::clearStudyShown);
    }
}
