/*
 * Shows a row of story thumbnails and opens a StoryCleaner dialog when one is tapped. Each
 * thumbnail gets an image or ring that depends on whether the story still has unseen slides and on
 * the light or dark UI mode. The constructor starts a background load of per-story slide indexes.
 * That load reorders the list (favourites, then in progress, then finished) and refreshes it. The
 * dialog shares the same slideIndexes map and calls back to re-sort. The static helpers fetch
 * stories through ShowStoriesTask and show a dialog on the main thread, with a once-only dismiss
 * callback for when no dialog appears.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import so.plotline.insights.Database.AttributeData;
import so.plotline.insights.Database.AttributesObserver;
import so.plotline.insights.Database.StoryViewLoader;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.TextRenderer;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Strings;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.StoriesContent;
import so.plotline.insights.Models.TextStyles;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.ShowStoriesTask;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.Tasks.UiModeTask;
import so.plotline.insights.Track;

public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.StoryViewHolder> {

    /**
     * Reordered in place by sortStories with clear and addAll, so positions seen by
     * onBindViewHolder and by the dialog follow the current sorted order.
     */
    public List<Story> stories;
    public StorySettings storySettings;
    /**
     * Maps a story id to the highest slide index seen. A missing id counts as -1, meaning no slide
     * seen. sortStories replaces the whole map, and the dialog receives the current map.
     */
    public Map<String, Integer> slideIndexes = new HashMap<>();
    /**
     * Remembers the last dialog opened from a tap, so it can be dismissed before another opens.
     */
    public WeakReference<StoryCleaner> dialogRef;

    /**
     * Stays "" until a UI-mode value arrives. Only a case-insensitive match with "dark" selects
     * the dark variants.
     */
    public String uiMode = ""; // last known UI mode

    /**
     * sortStories runs asynchronously. Early binds therefore use the given order and an empty map,
     * so every story with slides shows as unseen.
     */
    public StoriesAdapter(StoriesContent content) {
        this.stories = content.stories;
        this.storySettings = content.storySettings;
        sortStories();
        registerUiModeListeners();
    }

    /**
     * UiModeTask reads the current value once, and AttributesObserver reports later changes. Both
     * callbacks reach the adapter only through weakThis. uiMode is written before posting, so a
     * repeat of the same value triggers no second refresh.
     */
    public final void registerUiModeListeners() {
        if (!dependsOnUiMode()) return;

        WeakReference<StoriesAdapter> weakThis = new WeakReference<>(this);
        List<String> uiModeKeys = Collections.singletonList("uiMode");

        TaskExecutor.execute(new UiModeTask(uiModeKeys, null, (attrs, ignore) -> {
            try {
                StoriesAdapter self = weakThis.get();
                if (self == null) return;

                // Only the first "uiMode" entry counts, and the method returns after it whether or
                // not the value changed. An empty value is ignored on this path.
                for (AttributeData ad : attrs) {
                    if ("uiMode".equals(ad.key)) {
                        String value = ad.value;
                        if (value != null && !value.isEmpty() && !value.equals(self.uiMode)) {
                            self.uiMode = value;
                            // notifyDataSetChanged must run on the main thread. The weak reference
                            // is read again there because the adapter may be gone by then.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    StoriesAdapter selfMain = weakThis.get();
                                    if (selfMain != null) {
                                        selfMain.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logError(e);
                                }
                            });
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                DebugHelper.logError(e);
            }
        }));

        AttributesObserver.register(new AttributesObserver(uiModeKeys, this, changed -> {
            try {
                StoriesAdapter self = weakThis.get();
                if (self == null) return;

                String value = changed.get("uiMode");
                // Unlike the initial read, this path accepts an empty string as a new mode.
                if (value != null && !value.equals(self.uiMode)) {
                    self.uiMode = value;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            StoriesAdapter selfMain = weakThis.get();
                            if (selfMain != null) {
                                selfMain.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            DebugHelper.logError(e);
                        }
                    });
                }
            } catch (Exception e) {
                DebugHelper.logError(e);
            }
        }));
    }

    /**
     * When this returns false, no listener is registered and uiMode stays "", so the dark image,
     * border and title colours are never picked.
     */
    public final boolean dependsOnUiMode() {
        if (storySettings.hasThumbnails()) return true;

        TextStyles ts = storySettings.titleStyles;
        if (ts != null && ts.darkTextColor != null && !ts.darkTextColor.isEmpty()) return true;

        return false;
    }

    /**
     * A 2dp light-grey oval ring. It is the fallback for a failed image load, a blank border
     * colour and an unparseable colour.
     */
    public final GradientDrawable createBorderDrawable() {
        GradientDrawable defaultBorder = new GradientDrawable();
        defaultBorder.setShape(GradientDrawable.OVAL);
        defaultBorder.setStroke((int) DimensionUtils.dpToPx(2), 0xFFCCCCCC);

        return defaultBorder;
    }

    /**
     * Preference order: the configured image (only when useImages is set), then the default ring
     * if no colour is given, then a ring in the configured colour.
     */
    public final void bindThumbnail(StoryViewHolder holder, boolean unseen) {
        String imageUrl = getImageUrl(unseen);
        String borderColor = getBorderColor(unseen);
        // A recycled holder may still hold the other path's image, pending load or ring.
        Glide.with(holder.border.getContext()).clear(holder.border);
        holder.border.setBackground(null);

        if (StorySettings.isUrl(imageUrl) && storySettings.useImages) {
            Glide.with(holder.border.getContext())
                    .load(imageUrl)
                    .error(createBorderDrawable())
                    .into(holder.border);
        } else if (borderColor == null || borderColor.trim().isEmpty()) {
            holder.border.setBackground(createBorderDrawable());
        } else {
            applyBorderColor(holder, borderColor);
        }
    }

    /**
     * Only unseen stories have a dark variant, and it is used only when non-empty. For example,
     * uiMode "DARK" with unseenDarkImageUrl "" returns unseenImageUrl.
     */
    public final String getImageUrl(boolean unseen) {
        if (unseen) {
            if ("dark".equalsIgnoreCase(uiMode) && storySettings.unseenDarkImageUrl != null && !storySettings.unseenDarkImageUrl.isEmpty()) return storySettings.unseenDarkImageUrl;
            else return storySettings.unseenImageUrl;
        } else return storySettings.seenImageUrl;
    }

    /**
     * Same selection as getImageUrl, applied to the ring colour strings.
     */
    public final String getBorderColor(boolean unseen) {
        if (unseen) {
            if ("dark".equalsIgnoreCase(uiMode) && storySettings.unseenDarkBorderColor != null && !storySettings.unseenDarkBorderColor.isEmpty()) return storySettings.unseenDarkBorderColor;
            else return storySettings.unseenBorderColor;
        } else return storySettings.seenBorderColor;
    }

    public final void applyBorderColor(StoryViewHolder holder, String borderColor) {
        try {
            // Color.parseColor throws IllegalArgumentException for strings it can't read, such as
            // "#12". The catch then falls back to the default ring.
            int borderColorInt = Color.parseColor(borderColor);
            int strokeWidth = (int) DimensionUtils.dpToPx(storySettings.borderStrokeWidth);
            int borderSize = (int) DimensionUtils.dpToPx(storySettings.borderSize);

            GradientDrawable coloredBorder = new GradientDrawable();
            coloredBorder.setShape(GradientDrawable.OVAL);
            coloredBorder.setStroke(strokeWidth, borderColorInt);

            holder.border.setBackground(coloredBorder);
            // Sets the border view to borderSize dp again. The default-ring fallback keeps the
            // size set in onCreateViewHolder.
            ViewGroup.LayoutParams params = holder.border.getLayoutParams();
            params.width = borderSize;
            params.height = borderSize;
            holder.border.setLayoutParams(params);
        } catch (IllegalArgumentException e) {
            holder.border.setBackground(createBorderDrawable());
        }
    }

    /**
     * Runs after TextRenderer.render, so a colour set here overrides the renderer's. If parsing
     * fails, the renderer's colour stays.
     */
    public final void applyTitleStyle(StoryViewHolder holder, TextStyles styles) {
        // Apply title style based on TextStyles model
        String textColor = styles.textColor;
        if ("dark".equalsIgnoreCase(uiMode) && styles.darkTextColor != null && !styles.darkTextColor.isEmpty() && Strings.isValid(styles.darkTextColor)) {
            textColor = styles.darkTextColor;
        }
        if (Strings.isValid(textColor)) {
            try {
                holder.title.setTextColor(Color.parseColor(textColor));
            } catch(Exception e) {
                // ignore
            }
        }
    }

    /**
     * Nothing is shown if the task yields a null story list or null settings. When the flag is
     * false, the default path adds an activity-type check and a dismiss callback. When it is true,
     * the simpler showStoryDialogOnMain path is used.
     */
    public static void openStories(Context context, String requestedStoryId, String requestedSlideId, List<WidgetData> widgetsData) {
        TaskExecutor.execute(new ShowStoriesTask(requestedStoryId, requestedSlideId, widgetsData, (stories, storySettings, startStoryIndex, startSlideIndex) -> {
            if (stories != null && storySettings != null) {
                if (!Plotline.getInstance().getShouldDisableStoryOpenV2()) {
                    showStoryDialog(context, stories, storySettings, startStoryIndex, startSlideIndex);
                } else {
                    showStoryDialogOnMain(context, stories, storySettings, startStoryIndex, startSlideIndex);
                }
            }
        }));
    }

    /**
     * On API levels below 17 the whole activity check is skipped, including the null check,
     * because isDestroyed is unavailable. The dialog gets a fresh empty slide map and a no-op
     * dismiss listener. showSlide is called even for index 0.
     */
    public static void showStoryDialogOnMain(Context context, List<Story> stories, StorySettings settings, int startStoryIndex, int startSlideIndex) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity ctx = Track.findActivity(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    (ctx == null || ctx.isFinishing() || ctx.isDestroyed())) return;

            try {
                StoryCleaner dialog = new StoryCleaner(context, stories, startStoryIndex,
                        settings, new HashMap<>(), () -> {});
                dialog.show();
                dialog.showSlide(startSlideIndex);
            } catch (Exception e) {
                DebugHelper.logError(e);
            }
        });
    }

    /**
     * With no callbacks, createDismissListener(null) yields a listener that does nothing.
     */
    public static void showStoryDialog(Context context, List<Story> stories, StorySettings settings, int startStoryIndex, int startSlideIndex) {
        postStoryDialog(context, stories, settings, startStoryIndex, startSlideIndex, null, null);
    }

    public static void postStoryDialog(Context context, List<Story> stories, StorySettings settings, int startStoryIndex, int startSlideIndex, Runnable onFinished, Runnable onDismissed) {
        // The listener is built before posting. The dialog and the failure path in
        // showDialogAndNotify then share one once-only guard.
        DismissListener listener = createDismissListener(onDismissed);
        new Handler(Looper.getMainLooper()).post(() ->
                showStoryDialogWithCallbacks(context, stories, settings, startStoryIndex, startSlideIndex, onFinished, listener)
        );
    }

    public static void showStoryDialogWithCallbacks(Context context, List<Story> stories, StorySettings settings, int startStoryIndex, int startSlideIndex, Runnable onFinished, DismissListener dismissListener) {
        StoryCleaner dialog = null;
        try {
            Activity ctx = Track.findActivity(context);
            // Requires a FragmentActivity that is not finishing. On API 17 and up it must also not
            // be destroyed. If this check fails or construction throws, dialog stays null, which
            // showDialogAndNotify treats as not shown.
            boolean isValid = (ctx instanceof FragmentActivity) &&
                    !ctx.isFinishing() &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                            !ctx.isDestroyed());

            if (isValid) {
                dialog = new StoryCleaner(context, stories, startStoryIndex,
                        settings, new HashMap<>(), dismissListener);
            }
        } catch (Exception e) {
            DebugHelper.logError(e);
        }

        showDialogAndNotify(dialog, startSlideIndex, onFinished, dismissListener);
    }

    /**
     * For index 0 showSlide is not called. If showSlide throws after show succeeded, shown is
     * already true, so the dismiss listener is not fired here.
     */
    public static void showDialogAndNotify(StoryCleaner dialog, int startSlideIndex, Runnable onFinished, DismissListener dismissListener) {
        boolean shown = false;
        try {
            if (dialog != null) {
                dialog.show();
                shown = true;
                if (startSlideIndex > 0) {
                    dialog.showSlide(startSlideIndex);
                }
            }
        } catch (Exception e) {
            DebugHelper.logError(e);
        } finally {
            // When no dialog appeared, the dismiss listener still fires so callers learn the
            // outcome. Plotline is re-enabled only when a dialog was built but failed to show.
            // onFinished runs in every case, after any dismiss call.
            if (!shown) {
                if (dialog != null) Plotline.setShouldDisablePlotline(false);
                dismissListener.onDismissed();
            }
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }

    /**
     * compareAndSet lets onDismissed run at most once, even if both the dialog and the failure
     * path report dismissal.
     */
    public static DismissListener createDismissListener(Runnable onDismissed) {
        AtomicBoolean dismissCallbackFired = new AtomicBoolean(false);
        return () -> {
            if (onDismissed != null && dismissCallbackFired.compareAndSet(false, true)) {
                onDismissed.run();
            }
        };
    }

    /**
     * If widget data isn't loaded yet, opening waits for the data listener and then uses the data
     * it delivers.
     */
    public static void openStoriesWhenReady(Context context, String requestedStoryId, String startId) {
        if (!Plotline.getInstance().getWidgetsData().isEmpty()) {
            openStories(context, requestedStoryId, startId, Plotline.getInstance().getWidgetsData());
        } else {
            Plotline.getInstance().setWidgetsDataListener(widgetData -> openStories(context, requestedStoryId, startId, widgetData));
        }
    }

    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        StoryViewHolder holder;
        // viewType is unused, and thumbnailType alone picks the layout. The rect layout also sizes
        // the background image, title width and card corner radius from the settings.
        if (storySettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
            View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.plotline_story_thumbnail_item_rect, parent, false);
            holder = new StoryViewHolder(view, storySettings);
            holder.backgroundImage.getLayoutParams().height = (int) DimensionUtils.dpToPx(storySettings.rectThumbnailHeight);
            holder.backgroundImage.getLayoutParams().width = (int) DimensionUtils.dpToPx(storySettings.rectThumbnailWidth);

            // The title is as wide as the image
            holder.title.getLayoutParams().width = (int) DimensionUtils.dpToPx(storySettings.rectThumbnailWidth);

            holder.cardView.setRadius((int) DimensionUtils.dpToPx(storySettings.rectCornerRadius));
        } else {
            View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.plotline_story_thumbnail_item, parent, false);
            holder = new StoryViewHolder(view, storySettings);

            // The title is slightly wider than the border
            holder.title.getLayoutParams().width = (int) DimensionUtils.dpToPx(4 + storySettings.borderSize);
        }

        // Half the spacing goes on each side, so neighbours are one full itemSpacing apart. For
        // example, 16dp gives 8dp on each side, in pixels rounded down.
        int itemSpacingPx = (int) DimensionUtils.dpToPx(storySettings.itemSpacing);
        holder.itemView.setPadding(itemSpacingPx / 2, 0, itemSpacingPx / 2, 0);

        // Set the size of the thumbnail image and its border
        holder.thumbnail.getLayoutParams().width = (int) DimensionUtils.dpToPx(storySettings.thumbnailSize);
        holder.thumbnail.getLayoutParams().height = (int) DimensionUtils.dpToPx(storySettings.thumbnailSize);
        holder.border.getLayoutParams().width = (int) DimensionUtils.dpToPx(storySettings.borderSize);
        holder.border.getLayoutParams().height = (int) DimensionUtils.dpToPx(storySettings.borderSize);
        return holder;
    }

    @Override
    public void onBindViewHolder(StoryViewHolder holder, int position) {
        Story story = stories.get(position);

        List<?> slides = story.slides;
        // A story is unseen while its last slide index is above the highest index seen. For
        // example, 5 slides with index 3 seen gives 4 > 3, so unseen. With index 4 seen it is
        // finished. A missing id uses -1.
        boolean unseen = slides.size() - 1 > (slideIndexes.containsKey(story.id) ? slideIndexes.get(story.id) : -1);
        bindThumbnail(holder, unseen);

        // Glide ties each load to its target view, so a recycled holder's earlier request is
        // replaced.
        Glide.with(holder.thumbnail.getContext())
            .load(story.thumbnailUrl)
            .transform(new CircleCrop())
            .into(holder.thumbnail);

        // Render the centred title
        StepLayout titleLayout = new StepLayout();
        // The title is always centred, whatever alignment titleStyles carries.
        titleLayout.alignment = "CENTER";
        TextRenderer.render(holder.title.getContext(), titleLayout, storySettings.titleStyles, holder.title, story.title, true, false);
        applyTitleStyle(holder, storySettings.titleStyles);

        boolean rectThumbnail = storySettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT");
        if (rectThumbnail) {
            // Load the background image
            Glide.with(holder.backgroundImage.getContext())
            .load(story.backgroundUrl)
            .transform(new CenterCrop())
            .into(holder.backgroundImage);
        }

        // Load favourite icon
        if (story.favourite) {
            // The icon's layout params are rebuilt on every bind. The rect margins of 16 and 12
            // are raw pixels.
            holder.favouriteIcon.setVisibility(View.VISIBLE);
            Glide.with(holder.favouriteIcon.getContext())
            .load(storySettings.favouriteIconUrl)
            .into(holder.favouriteIcon);
            int favIconSize = (int) DimensionUtils.dpToPx(storySettings.favouriteIconSize);

            // Set it's position down right
            FrameLayout.LayoutParams favIconLayoutParams = new   FrameLayout.LayoutParams(
                favIconSize,  // Width
                favIconSize  // Height
            );
            favIconLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            if (rectThumbnail) {
                favIconLayoutParams.bottomMargin = 16;
                favIconLayoutParams.rightMargin = 12;
            }
            holder.favouriteIcon.setLayoutParams(favIconLayoutParams);

        } else {
            holder.favouriteIcon.setVisibility(View.GONE);
        }

        // Open the stories dialog on click
        holder.itemView.setOnClickListener(v -> {
            Activity ctx = Track.findActivity(v.getContext());
            // The dialog is only opened from a FragmentActivity that is neither finishing nor
            // destroyed.
            if (!(ctx instanceof FragmentActivity)) {
                DebugHelper.log("Story Dialog is not shown since the parent is not a FragmentActivity; Refer to docs.");
                return;
            }

            if (ctx.isFinishing() || ctx.isDestroyed()) {
                return;
            }

            try {
                // dismiss any existing dialog first
                StoryCleaner prevDialog = dialogRef != null ? dialogRef.get() : null;
                // At most one tap-opened dialog per adapter is shown at a time.
                if (prevDialog != null && prevDialog.isShowing()) {
                    prevDialog.dismiss();
                }

                // position is captured at bind time and indexes the current stories list. The
                // dialog shares slideIndexes, and its dismiss callback re-sorts the row.
                StoryCleaner dialog = new StoryCleaner(
                    ctx, stories, position, storySettings, slideIndexes, () -> sortStories()
                );
                dialogRef = new WeakReference<>(dialog);
                dialog.show();
            } catch (Exception e) {
                DebugHelper.logError(e);
            }

        });
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    /**
     * Favourites come first whatever their progress, then stories with unseen slides, then
     * finished ones. Each group keeps its earlier relative order. For example, [A finished, B
     * favourite, C in progress] becomes [B, C, A].
     */
    public void sortStories() {
        // Fetch map, then sort
        TaskExecutor.execute(new StoryViewLoader(stories, slideIndexes -> {
            this.slideIndexes = slideIndexes;
            List<Story> inProgressStories = new ArrayList<>();
            List<Story> finishedStories = new ArrayList<>();
            List<Story> favouriteStories = new ArrayList<>();
            for (Story story : stories) {
                int maxSlidesSeen = -1;
                if (slideIndexes.containsKey(story.id)) {
                    maxSlidesSeen = slideIndexes.get(story.id);
                }
                if (story.favourite) {
                    favouriteStories.add(story);
                    continue;
                }
                if (story.slides.size() - 1 > maxSlidesSeen) {
                    inProgressStories.add(story);
                } else {
                    finishedStories.add(story);
                }
            }
            // The list is mutated in place rather than replaced, so every holder of this same
            // reference sees the new order.
            stories.clear();

            // Add in order of priority
            stories.addAll(favouriteStories);
            stories.addAll(inProgressStories);
            stories.addAll(finishedStories);
            // StoryViewLoader hands the map back on the main thread. A full refresh is used because
            // positions change everywhere.
            notifyDataSetChanged();
        }));
    }

    /**
     * Fired when a story dialog closes, or by showDialogAndNotify when no dialog could be shown.
     */
    public interface DismissListener {
        void onDismissed();
    }

    /**
     * backgroundImage and cardView are looked up only for the rect layout and stay null otherwise.
     * The adapter touches them only when the type is rect.
     */
    public static class StoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail, border, favouriteIcon;
        public MaterialTextView title;
        public CardView cardView;
        public ShapeableImageView backgroundImage; // used optionally

        public StoryViewHolder(View itemView, StorySettings storySettings) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.story_thumbnail);
            border = itemView.findViewById(R.id.story_border);
            title = itemView.findViewById(R.id.story_title);
            favouriteIcon = itemView.findViewById(R.id.favourite_icon);
            if (storySettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
                backgroundImage = itemView.findViewById(R.id.background_image);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }
    }
}
