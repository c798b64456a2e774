/*
 * Tracks the host app's activity lifecycle: it counts started activities to tell foreground from
 * background, remembers the resumed activity, and passes resume, pause and background events to
 * weakly held listeners. A resume records the activity, logs a breadcrumb and page, and installs a
 * back-press handler that dismisses any showing study; a pause or rotation can dismiss it too.
 * Stopping the last started activity posts a 200 ms task that marks the app backgrounded and runs
 * onAppBackground, and a start inside that window cancels it. The listener lists are
 * copy-on-write, so listeners may add or remove entries while a list is being run.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.FlowViews.Stories.StoryCleaner;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.VisibilityHelper;
import so.plotline.insights.Models.FlowStep;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Set by handleActivityResume, even when it is given null; nothing here clears it on pause or
     * destroy, so it can still point to an activity that has since stopped.
     */
    public Activity currentActivity;

    /**
     * A listener is skipped once its Runnable is collected, and cleared references stay in the
     * list because nothing prunes them.
     */
    public List<WeakReference<Runnable>> resumeCallbacks = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> pauseCallbacks = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> foregroundCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Stays undefined until the first configuration change, so that first change is never treated
     * as a rotation.
     */
    public int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Raised on each start and lowered on each stop; reaching 0 schedules the background task.
     */
    public int startedActivityCount = 0;
    /**
     * Starts true until the first start or resume; volatile so readers on other threads see the
     * latest value.
     */
    public volatile boolean inBackground = true;
    /**
     * Keeps the last posted background task even after it has run; the next start removes it from
     * the handler, which does nothing if it already ran, and nulls it.
     */
    public Runnable pendingBackgroundTask = null;
    /**
     * Posts and cancels the deferred background task, whichever activity stopped or started.
     */
    public final Handler backgroundHandler = new Handler(Looper.getMainLooper());
    /**
     * The back-press callback added on the last resume; removed before the next one is added.
     */
    public OnBackPressedCallback backPressedCallback;

    /**
     * Dismisses the active study, passing the current study id, when one is showing; the
     * back-press handler, rotations and some pauses all call this, and any exception is only
     * logged.
     */
    public static void logBackPressEvent() {
        try {
            if (InsightsManager.getInstance().activeStudy != null && InsightsManager.getInstance().activeStudy.isShowing())
                InsightsManager.getInstance().activeStudy.dismiss(InsightsManager.getCurrentStudyId(), null, null, null, null, true, true);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Duplicates are not checked, so a reference added twice runs twice.
     */
    public void addResumeCallback(WeakReference<Runnable> cb) {
        try {
            resumeCallbacks.add(cb);
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }
    /**
     * WeakReference does not override equals, so only the same reference object that was added
     * will match and be removed.
     */
    public void removeResumeCallback(WeakReference<Runnable> cb) {
        try {
            resumeCallbacks.remove(cb);
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void addPauseCallback(WeakReference<Runnable> cb) {
        try {
            pauseCallbacks.add(cb);
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }
    public void removePauseCallback(WeakReference<Runnable> cb) {
        try {
            pauseCallbacks.remove(cb);
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void addForegroundCallback(WeakReference<Runnable> cb) {
        try {
            foregroundCallbacks.add(cb);
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }
    public void removeForegroundCallback(WeakReference<Runnable> cb) {
        try {
            foregroundCallbacks.remove(cb);
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void handleActivityResume(final Activity activity) {
        try {
            currentActivity = activity;
            if (activity == null)
                return;

            // A resume that arrives without a counted start still leaves the app foregrounded with
            // at least one started activity, so a later stop can bring the count back to 0.
            inBackground = false;
            if (startedActivityCount < 1) { startedActivityCount = 1; }

            // Update breadcrumbs
            BreadcrumbLogger.logScreen(activity.getLocalClassName());

            // Under NATIVE the activity class name becomes the page; under other frameworks the
            // page name set by the host is tracked, and only when it is non-empty.
            if (Plotline.getInstance().getFramework().equals("NATIVE")) {
                Plotline.trackPage(activity.getLocalClassName());
            } else {
                if (!Plotline.getInstance().getCurrentPage().isEmpty())
                    Plotline.trackPage(Plotline.getInstance().getCurrentPage());
            }

            InsightsManager.onActivityResumed(activity);

            DebugHelper.log("Activity onResume:" + activity.getLocalClassName());
            // The previous callback is removed first, so at most one back-press callback from this
            // class stays registered across activities.
            if (activity instanceof FragmentActivity && !Plotline.getInstance().getShouldDisableBackPressedListener()) {
                final FragmentActivity fragmentActivity = (FragmentActivity) activity;
                if (backPressedCallback != null) backPressedCallback.remove();
                fragmentActivity.getOnBackPressedDispatcher().addCallback(backPressedCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Read before the study is dismissed, so the dismissal cannot change the
                        // result; with a study shown and passthrough off, the press only closes
                        // the study.
                        final boolean shouldPassthroughBackPress = (Plotline.getInstance().getShouldPassthroughBackClicked() || !Plotline.getInstance().getStudyShown());
                        ActivityCallback.logBackPressEvent();
                        // Disabled before forwarding, because onBackPressed goes back through the
                        // dispatcher and would otherwise reach this same callback again.
                        this.setEnabled(false);
                        if (shouldPassthroughBackPress) {
                            try {
                                fragmentActivity.onBackPressed();
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }

                        // Re-enabled after 200 ms on the current thread's looper; presses inside
                        // that window skip this callback.
                        new Handler().postDelayed(() -> {
                            try {
                                this.setEnabled(true);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }, 200);
                    }
                });
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Returns a new list, which is empty when there is no current activity, when it is not a
     * FragmentActivity, or when the lookup throws.
     */
    public List<Fragment> getActivityFragments() {
        final List<Fragment> fragmentList = new ArrayList<>();
        try {
            // Only a FragmentActivity exposes a fragment manager
            if (currentActivity != null && currentActivity instanceof FragmentActivity) {
                FragmentActivity fragmentActivity = (FragmentActivity) currentActivity;
                fragmentList.addAll(fragmentActivity.getSupportFragmentManager().getFragments());
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        return fragmentList;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        try {
            startedActivityCount++;
            // Push permission is checked only on the move out of background, not on every start.
            if (inBackground) {
                inBackground = false;
                if (Plotline.getInstance().getShouldSyncPushPermission()) {
                    PlotlinePush.checkPushNotificationPermission(activity.getApplicationContext());
                }
            }
            // A start within 200 ms of the count reaching 0 cancels the pending background task,
            // so switching activities or a quick return does not count as backgrounding.
            if (pendingBackgroundTask != null) {
                backgroundHandler.removeCallbacks(pendingBackgroundTask);
                pendingBackgroundTask = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        try {
            int currOrientation = newConfig.orientation;
            // For example, a last value of ORIENTATION_PORTRAIT (1) and a new
            // ORIENTATION_LANDSCAPE (2) dismisses the study, while a change that keeps the
            // orientation does not.
            if (lastOrientation != Configuration.ORIENTATION_UNDEFINED && currOrientation != lastOrientation)
                ActivityCallback.logBackPressEvent();
            lastOrientation = currOrientation;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int i) {

    }

    @Override
    public void onActivityResumed(@NonNull final Activity activity) {
        // The push activity is ignored, so it never becomes currentActivity and never fires the
        // resume listeners.
        if (activity instanceof PlotlinePushActivity)
            return;

        handleActivityResume(activity);

        try {
            for (WeakReference<Runnable> cbRef : resumeCallbacks) {
                Runnable cb = cbRef.get();
                if (cb != null) {
                    cb.run();
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activity instanceof PlotlinePushActivity)
            return;

        try {
            FlowStep fs = InsightsManager.getInstance().currentFlowStep;
            boolean isVisible = VisibilityHelper.isVisible();

            // Dismisses when the visibility check fails and there is no flow step, or the step's
            // index is not -1; an index of 2 dismisses, while -1 keeps the study.
            if (!isVisible &&
                    (fs == null || !(fs.index.equals(-1)))) {
                ActivityCallback.logBackPressEvent();
            }

            // Cancels any running element search, interrupting it if it has started.
            if (Plotline.getInstance().getElementSearchTask() != null) {
                Plotline.getInstance().getElementSearchTask().cancel(true);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        // Trigger our pause callbacks
        try {
            // Runs in its own try block, so listeners still run even if the dismissal step above
            // threw.
            for (WeakReference<Runnable> cbRef : pauseCallbacks) {
                Runnable cb = cbRef.get();
                if (cb != null) {
                    cb.run();
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try {
            // When activity A opens B, B starts before A stops, so the count goes 1→2→1 and never
            // reaches 0; only stopping the last visible activity schedules the task.
            startedActivityCount--;
            if (startedActivityCount == 0) {
                pendingBackgroundTask = () -> {
                    try {
                        inBackground = true;
                        onAppBackground();
                    } catch (Exception err) {

                    }
                };
                backgroundHandler.postDelayed(pendingBackgroundTask, 200);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Story cleanup and manager cleanup run on every destroy, the push activity included, and
        // neither call is guarded here.
        StoryCleaner.clear(activity);
        InsightsManager.getInstance().onActivityDestroyed(activity);
    }

    /**
     * Runs on the main looper 200 ms after the last stop: it resets the session count, flushes
     * queued events if an uploader exists, then runs the foregroundCallbacks listeners; any
     * exception ends it silently.
     */
    public final void onAppBackground() {
        try {
            Plotline.getInstance().resetSessionCount();

            if (Plotline.getInstance().getEventsBatchUploader() != null)
                Plotline.getInstance().getEventsBatchUploader().flush();

            for (WeakReference<Runnable> cbRef : foregroundCallbacks) {
                Runnable cb = cbRef.get();
                if (cb != null) {
                    cb.run();
                }
            }
        } catch (Exception e) {

        }
    }
}
