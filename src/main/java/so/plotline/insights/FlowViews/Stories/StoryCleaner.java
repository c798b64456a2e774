/*
 * Full-screen dialog that steps through a list of stories slide by slide. Two equal invisible
 * views over the image split taps into back on the left and forward on the right, and a header
 * shows title, position and a close button. Every slide shown is recorded as seen, both in the
 * slideIndexes map passed in and persistently through StoryViewLoader. A static list of open
 * viewers is filled on start and emptied on dismiss, which lets clear() close the viewers an
 * activity owns.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Database.StoryViewLoader;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.R;
import so.plotline.insights.Track;

/**
 * The full-screen story viewer: a tap on the right half goes forward through the slides and then
 * the stories, closing after the last; a tap on the left half goes back.
 */
public class StoryCleaner extends Dialog {
    /**
     * Copy-on-write, so clear() can dismiss viewers while iterating even though each dismiss
     * removes that viewer from the list.
     */
    private static final List<StoryCleaner> openViewers = new CopyOnWriteArrayList<>();

    public final List<Story> stories;
    public final StorySettings settings;
    /**
     * Highest slide index seen per story id, updated in place, so any other holder of this map
     * sees the new progress.
     */
    public final Map<String, Integer> slideIndexes;
    public int storyIndex;
    public int slideIndex = 0;
    public final ImageView slideImage;
    public final TextView title;
    public final TextView position;
    public final Button closeButton;

    public StoryCleaner(Context context, List<Story> stories, int storyIndex, StorySettings settings,
                        Map<String, Integer> slideIndexes, StoriesAdapter.DismissListener dismissListener) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.stories = stories;
        this.storyIndex = storyIndex;
        this.settings = settings;
        this.slideIndexes = slideIndexes;
        // Found from the context so clear() can match this viewer to its activity. When no
        // activity is found, the owner stays unset and clear() never closes this viewer.
        Activity owner = Track.findActivity(context);
        if (owner != null) {
            setOwnerActivity(owner);
        }

        FrameLayout root = new FrameLayout(context);
        slideImage = new ImageView(context);
        slideImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        slideImage.setBackgroundColor(Color.DKGRAY);
        root.addView(slideImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout tapAreas = new LinearLayout(context);
        View back = new View(context);
        View forward = new View(context);
        back.setOnClickListener(v -> previous());
        forward.setOnClickListener(v -> next());
        // Zero width with weight 1 each, so the two tap areas split the screen into equal halves.
        tapAreas.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tapAreas.addView(forward, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(tapAreas, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) DimensionUtils.dpToPx(16);
        header.setPadding(padding, padding, padding, padding);
        header.setBackgroundColor(0x99000000);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        position = new TextView(context);
        position.setTextColor(Color.WHITE);
        closeButton = new Button(context);
        closeButton.setText(R.string.plotline_story_close);
        closeButton.setOnClickListener(v -> dismiss());
        header.addView(title);
        header.addView(position);
        header.addView(closeButton);
        // Added last, so the header and its close button draw over the tap areas at the top.
        root.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        // Runs on every kind of close, including next() past the end, the close button and
        // clear().
        setOnDismissListener(d -> {
            openViewers.remove(this);
            dismissListener.onDismissed();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on start rather than in the constructor, so only viewers actually shown are
        // listed. The first slide is drawn here from slideIndex, which is 0 unless changed before
        // showing.
        openViewers.add(this);
        showSlide(slideIndex);
    }

    /**
     * Shows the slide of the current story, clamped into its slides, and keeps it as seen.
     */
    public void showSlide(int index) {
        Story story = stories.get(storyIndex);
        slideIndex = story.getSlideIndex(index);
        title.setText(story.title);
        // Shown 1-based: slide index 0 of a 3-slide story reads as position 1 of 3.
        position.setText(getContext().getString(R.string.plotline_story_position, slideIndex + 1,
                story.slides.size()));
        Glide.with(getContext())
                .load(story.getSlideUrl(slideIndex))
                .placeholder(new ColorDrawable(Color.DKGRAY))
                .into(slideImage);
        Integer seen = slideIndexes.get(story.id);
        // Only ever raised: going back to slide 0 after seeing slide 2 keeps 2.
        if (seen == null || slideIndex > seen) {
            slideIndexes.put(story.id, slideIndex);
        }
        // Also persisted, where saveSeenSlideIndex likewise refuses to lower the stored index.
        StoryViewLoader.saveSeenSlideIndex(getContext(), story.id, slideIndex);
    }

    public void next() {
        // For example, with 3 slides, forward taps move 0 to 1 to 2 and then to slide 0 of the
        // next story. Past the last slide of the last story, the viewer closes.
        if (slideIndex < stories.get(storyIndex).slides.size() - 1) {
            showSlide(slideIndex + 1);
        } else if (storyIndex < stories.size() - 1) {
            storyIndex++;
            showSlide(0);
        } else {
            dismiss();
        }
    }

    /**
     * Back one slide, or to the start of the story before.
     */
    public void previous() {
        // At slide 0 of the first story, a back tap does nothing.
        if (slideIndex > 0) {
            showSlide(slideIndex - 1);
        } else if (storyIndex > 0) {
            storyIndex--;
            showSlide(0);
        }
    }

    /**
     * Closes the viewers that the activity opened.
     */
    public static void clear(Activity activity) {
        // Compares by identity with the owner found at construction.
        for (StoryCleaner viewer : openViewers) {
            if (viewer.getOwnerActivity() == activity) {
                viewer.dismiss();
            }
        }
    }
}
