/*
 * Covers the stories row built from the first widget, the StoryCleaner viewer dialog, opening a
 * story by id before the SDK starts, a story shown by an event, and dark-mode colours. showRow
 * starts the SDK, puts a StoriesRecyclerView into the activity and waits for its three story
 * items. awaitViewer waits until the latest dialog is a showing StoryCleaner. tearDown clears the
 * widgets data listener before stopping StubServer.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.FlowViews.Stories.StoriesRecyclerView;
import so.plotline.insights.FlowViews.Stories.StoryCleaner;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * The stories row, opening a story by id, event stories and the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    private FragmentActivity activity;

    @After
    public void tearDown() {
        Plotline.getInstance().setWidgetsDataListener(null);
        StubServer.stop();
    }

    private void startSdk() throws Exception {
        StubServer.startSdk("user-stories");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private StoriesRecyclerView showRow() throws Exception {
        startSdk();
        WidgetItem widget = Plotline.getInstance().getWidgetsData().get(0).widget;
        StoriesRecyclerView row = new StoriesRecyclerView(activity, widget);
        activity.setContentView(row);
        // The row fills in asynchronously, so the test waits for all three story items.
        StubServer.await(() -> row.getChildCount() == 3);
        return row;
    }

    private static StoryCleaner awaitViewer() throws Exception {
        StubServer.await(() -> ShadowDialog.getLatestDialog() instanceof StoryCleaner
                && ShadowDialog.getLatestDialog().isShowing());
        return (StoryCleaner) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tapOpensThatStoryAndAFinishedStoryMovesLast() throws Exception {
        StoriesRecyclerView row = showRow();
        // The row reads Tips, What's new, FAQ in config order.
        assertEquals("\nTips\nWhat's new\nFAQ", StubServer.screen(row));

        row.getChildAt(1).performClick();
        StoryCleaner viewer = awaitViewer();
        assertEquals("What's new", viewer.title.getText().toString());
        // Two next calls go through What's new; the close then moves that story to the end of the
        // row.
        viewer.next();
        viewer.next();
        viewer.closeButton.performClick();
        StubServer.await(() -> StubServer.screen(row).equals("\nTips\nFAQ\nWhat's new"));
    }

    @Test
    public void openStoriesWhenReadyOpensTheStoryAtTheSlide() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Called before the SDK starts, so the story opens only once it has loaded. Slide id new-2
        // is the second slide, index 1.
        StoriesAdapter.openStoriesWhenReady(activity, "story-new", "new-2");
        StubServer.startSdk("user-stories");
        StoryCleaner viewer = awaitViewer();
        assertEquals("What's new", viewer.title.getText().toString());
        assertEquals(1, viewer.slideIndex);
        viewer.dismiss();

        // An unknown story opens nothing, so the latest dialog is still the dismissed viewer.
        StoriesAdapter.openStoriesWhenReady(activity, "story-unknown", "x");
        TaskExecutor.submit(() -> { }).get();
        StubServer.await(() -> true);
        assertSame(viewer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void eventStoryOpensTheViewerAndClosingClearsTheShownFlag() throws Exception {
        startSdk();
        Track.trackEventName("sale_banner_tap");
        StoryCleaner viewer = awaitViewer();
        assertEquals("Weekend sale", viewer.title.getText().toString());
        // An event story sets the shown flag, and dismissing it clears the flag again.
        assertTrue(Plotline.getInstance().getStudyShown());
        viewer.dismiss();
        StubServer.await(() -> !Plotline.getInstance().getStudyShown());
    }

    @Test
    public void viewerGoesThroughSlidesThenStoriesAndClosesAfterTheLast() throws Exception {
        startSdk();
        List<Story> stories = Plotline.getInstance().getWidgetsData().get(0).widget.storiesContent.stories;
        int[] dismissed = {0};
        StoryCleaner viewer = new StoryCleaner(activity, stories, 0, null, new HashMap<>(), () -> dismissed[0]++);
        viewer.show();
        viewer.next();
        viewer.next();
        viewer.next();
        // Three next calls from slide 0 pass slides 1 and 2 of the first story and land on story
        // 1. Its position reads 1 / 2.
        assertEquals(1, viewer.storyIndex);
        assertEquals("1 / 2", viewer.position.getText().toString());
        viewer.previous();
        // previous from story 1 goes back to the start of story 0, not to its last slide.
        assertEquals(0, viewer.storyIndex);
        assertEquals(0, viewer.slideIndex);
        viewer.showSlide(9);
        // showSlide(9) is clamped to 2, the last slide of story 0.
        assertEquals(2, viewer.slideIndex);
        for (int i = 0; i < 4; i++) viewer.next();
        // From story 0 slide 2, the next calls go to story 1 slide 0, then slide 1, then past the
        // end, which closes the viewer. The dismiss callback runs once.
        StubServer.await(() -> !viewer.isShowing());
        assertEquals(1, dismissed[0]);
    }

    @Test
    public void darkModeChangesRingAndTitleAndBadColoursFallBackToGrey() throws Exception {
        StoriesRecyclerView row = showRow();
        StoriesAdapter adapter = (StoriesAdapter) row.getAdapter();
        // The light-mode ring colour for the true case is #FF5722.
        assertEquals("#FF5722", adapter.getBorderColor(true));

        Plotline.setAttributes(new JSONObject().put("uiMode", "dark"));
        // The uiMode attribute reaches the adapter asynchronously; dark mode switches the ring to
        // #FFAB91 or #BBBBBB and the title to #FAFAFA.
        StubServer.await(() -> "dark".equals(adapter.uiMode));
        assertEquals("#FFAB91", adapter.getBorderColor(true));
        assertEquals("#BBBBBB", adapter.getBorderColor(false));
        StoriesAdapter.StoryViewHolder holder = (StoriesAdapter.StoryViewHolder) row.getChildViewHolder(row.getChildAt(1));
        StubServer.await(() -> holder.title.getCurrentTextColor() == Color.parseColor("#FAFAFA"));

        adapter.applyBorderColor(holder, "not-a-colour");
        // A colour string that cannot be parsed falls back to a 0xFFCCCCCC stroke.
        assertEquals(0xFFCCCCCC, shadowOf((GradientDrawable) holder.border.getBackground()).getStrokeColor());

        // A holder rebound between the image and the colour ring keeps nothing of the other.
        adapter.storySettings.useImages = true;
        adapter.storySettings.unseenImageUrl = StubServer.baseUrl + "/images/2196f3.png";
        // Image mode removes the ring background and then loads the image drawable.
        adapter.bindThumbnail(holder, true);
        assertNull(holder.border.getBackground());
        StubServer.await(() -> holder.border.getDrawable() != null);
        // Switching back to the ring removes the drawable and restores the dark-mode stroke for
        // the false case.
        adapter.bindThumbnail(holder, false);
        assertNull(holder.border.getDrawable());
        assertEquals(Color.parseColor("#BBBBBB"), shadowOf((GradientDrawable) holder.border.getBackground()).getStrokeColor());
    }
}
