/*
 * Moves host activities through resume, pause, stop, back press, rotation and destroy, and checks
 * how the SDK reacts. It tracks pages, dismisses the active study, detects the background with a
 * session reset and upload, syncs push permission on return, and moves a flow dialog to the next
 * resumed activity. Each test starts the SDK before building the activity, and StubServer is
 * stopped afterwards. toBackground pauses and stops the activity and then advances the main looper
 * by 250 ms. Another screen resumed within that window keeps the app in the foreground.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Database.EventLogTask;
import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.FlowViews.Stories.StoryCleaner;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * What the SDK does as the host's screens move.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can drive the activity's later lifecycle steps themselves.
     */
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.startSdk("user-lifecycle");
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private static void settle() throws Exception {
        // Blocks until an empty task has run on the SDK's executor, after the work submitted ahead
        // of it.
        TaskExecutor.submit(() -> { }).get();
        StubServer.await(() -> true);
    }

    private static boolean studyShowing() {
        return InsightsManager.getInstance().activeStudy != null && InsightsManager.getInstance().activeStudy.isShowing();
    }

    private static void showStudy() throws Exception {
        Track.trackEventName("purchase");
        Track.trackEventName("checkout");
        StubServer.await(LifecycleTest::studyShowing);
    }

    private void toBackground() {
        controller.pause().stop();
        // Moves the main looper's clock on by 250 ms so that work posted with a delay of up to
        // that long gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void resumeTracksThePageButNotThePushActivity() throws Exception {
        // The tracked page is the activity's local class name.
        String page = activity.getLocalClassName();
        assertEquals(page, Plotline.getInstance().getCurrentPage());
        assertTrue(BreadcrumbLogger.getBreadcrumbs().contains("screen:" + page));
        settle();
        // The resume is also logged as an event named "a:" plus the page; after settle its count
        // is 1.
        assertEquals(1, EventLogTask.getEventCount(application, "a:" + page));

        // Resuming the push activity leaves the current page unchanged.
        Robolectric.buildActivity(PlotlinePushActivity.class).setup();
        assertEquals(page, Plotline.getInstance().getCurrentPage());
    }

    @Test
    public void backPressRotationAndHiddenPauseDismissTheSurvey() throws Exception {
        // The extra pause and resume must not register a second back callback, as the check after
        // the back press shows.
        controller.pause().resume();
        showStudy();
        // The back press dismisses the study instead of finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        StubServer.await(() -> InsightsManager.getInstance().activeStudy == null);
        assertFalse(Plotline.getInstance().getStudyShown());
        assertFalse(activity.isFinishing());
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks()); // one callback, not one per resume

        // Portrait is applied first so that the later landscape configuration is a change of
        // orientation.
        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        application.onConfigurationChanged(config);
        showStudy();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        application.onConfigurationChanged(config);
        StubServer.await(() -> !studyShowing());

        showStudy();
        // A plain pause and resume while the process is still in the foreground keeps the study
        // showing.
        controller.pause().resume();
        StubServer.await(() -> true);
        assertTrue(studyShowing());
        // Reports this process as cached; the next pause then dismisses the study.
        ActivityManager.RunningAppProcessInfo hidden = new ActivityManager.RunningAppProcessInfo();
        hidden.pid = Process.myPid();
        hidden.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(application.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(hidden));
        controller.pause();
        StubServer.await(() -> !studyShowing());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // With no study left, the back press reaches the activity and finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goingToTheBackgroundResetsTheSessionFlushesAndRunsListeners() throws Exception {
        ActivityCallback callback = Plotline.getInstance().getActivityCallback();
        int[] runs = new int[3];
        Runnable onResume = () -> runs[0]++;
        Runnable onPause = () -> runs[1]++;
        Runnable onForeground = () -> runs[2]++;
        // The listeners are held as WeakReferences. The local Runnable variables keep them
        // reachable for the whole test.
        callback.addResumeCallback(new WeakReference<>(onResume));
        callback.addPauseCallback(new WeakReference<>(onPause));
        callback.addForegroundCallback(new WeakReference<>(onForeground));
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "tag").commitNow();
        // The fragment added with commitNow is reported by getActivityFragments.
        assertEquals(1, callback.getActivityFragments().size());

        Plotline.getInstance().incrementSessionCount();
        Plotline.getInstance().incrementSessionCount();
        // Two session increments put the SDK over its flows limit.
        assertTrue(Plotline.getInstance().hasExceededFlowsLimit());
        // The event is left queued; going to the background uploads it without an explicit flush.
        Track.trackEventName("add_to_cart");
        settle();

        toBackground();
        assertTrue(callback.isInBackground());
        // Going to the background resets the flows limit. The foreground listener has run once by
        // this point.
        assertFalse(Plotline.getInstance().hasExceededFlowsLimit());
        assertEquals(1, runs[2]);
        StubServer.await(() -> {
            try {
                return StubServer.state().getJSONArray("metrics").toString().contains("\"eventName\":\"add_to_cart\"");
            } catch (Exception e) {
                return false;
            }
        });
        controller.start().resume();
        // The pause and resume listeners are read only after the restart and are expected to have
        // run once each.
        assertEquals(1, runs[1]);
        assertEquals(1, runs[0]);
    }

    @Test
    public void returningWithinTheWindowThroughAnotherScreenKeepsTheForeground() {
        // next is only created here; its start and resume come after the first activity stops,
        // within the 250 ms window.
        ActivityController<FragmentActivity> next = Robolectric.buildActivity(FragmentActivity.class).create();
        controller.pause().stop();
        next.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(Plotline.getInstance().getActivityCallback().isInBackground());
    }

    @Test
    public void enteringTheForegroundSyncsThePushPermission() throws Exception {
        // Right after startup, the stored permission is the string "true".
        assertEquals("true", KeyValueStore.getString(application, PlotlinePush.PUSH_PERMISSION_KEY, null));

        // Notifications are turned off while the app is away; the return to the foreground
        // re-reads the permission and stores "false".
        shadowOf(application.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        toBackground();
        controller.start();
        assertEquals("false", KeyValueStore.getString(application, PlotlinePush.PUSH_PERMISSION_KEY, null));
        Plotline.getInstance().getEventsBatchUploader().flush();
        StubServer.await(() -> {
            try {
                JSONArray metrics = StubServer.state().getJSONArray("metrics");
                // Both the earlier enabled state and the new disabled state must appear in
                // metrics.
                return metrics.toString().contains("\"enabled\":true") && metrics.toString().contains("\"enabled\":false");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aFlowFollowsTheResumedActivityAndClosesWithItsActivity() throws Exception {
        Track.trackEventName("start_tour");
        StubServer.await(() -> Plotline.getInstance().getFlowStore().flowDialog != null);
        Dialog first = Plotline.getInstance().getFlowStore().flowDialog;

        // Setting up another activity replaces the flow dialog with one owned by that activity,
        // still on the welcome step.
        ActivityController<FragmentActivity> other = Robolectric.buildActivity(FragmentActivity.class).setup();
        Dialog moved = Plotline.getInstance().getFlowStore().flowDialog;
        assertNotSame(first, moved);
        assertSame(other.get(), moved.getOwnerActivity());
        assertTrue(StubServer.screen(moved.getWindow().getDecorView()).contains("Welcome to the tour"));

        controller.pause().stop().destroy();
        // Destroying the first activity leaves the moved dialog showing, because it belongs to the
        // other activity.
        assertTrue(moved.isShowing());
        // A story viewer is also opened on the other activity, so that its destroy can be checked
        // to close both dialogs.
        StoryCleaner viewer = new StoryCleaner(other.get(), Plotline.getInstance().getWidgetsData().get(0).widget
                .storiesContent.stories, 0, null, new HashMap<>(), () -> { });
        viewer.show();
        other.pause().stop().destroy();
        StubServer.await(() -> !moved.isShowing() && !viewer.isShowing());
        // With both closed, the shown flag is cleared and no flow step is current.
        assertFalse(Plotline.getInstance().getStudyShown());
        assertNull(InsightsManager.getInstance().currentFlowStep);
    }
}
