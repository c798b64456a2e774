package so.plotline.insights;

import android.app.Activity;

import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;

/**
 * The survey and the flow step on screen.
 */
public class InsightsManager {
    /**
     * One instance, created eagerly, for the whole process.
     */
    private static final InsightsManager instance = new InsightsManager();

    public StudyModal activeStudy;
    public FlowStep currentFlowStep;

    public static InsightsManager getInstance() {
        return instance;
    }

    public static String getCurrentStudyId() {
        StudyModal study = getInstance().activeStudy;
        return study != null ? study.studyId : null;
    }

    /**
     * A flow in progress goes on: its step is shown again on the resumed activity when its
     * dialog belonged to another.
     */
    public static void onActivityResumed(Activity activity) {
        FlowStore flowStore = Plotline.getInstance().getFlowStore();
        // There is nothing to restore without a step on screen, a flow store and its dialog.
        if (getInstance().currentFlowStep == null || flowStore == null || flowStore.flowDialog == null) return;
        // Only a dialog owned by another activity makes the step show again, at the stored
        // position.
        if (flowStore.flowDialog.getOwnerActivity() != activity) {
            flowStore.showStep(activity, flowStore.currentStepPosition);
        }
    }

    /**
     * Closes the survey or flow dialog that the destroyed activity owns; closing clears the shown
     * flag.
     */
    public void onActivityDestroyed(Activity activity) {
        // Only dialogs owned by this activity are closed; ones on other activities stay open.
        if (activeStudy != null && activeStudy.getOwnerActivity() == activity) {
            activeStudy.dismiss();
        }
        FlowStore flowStore = Plotline.getInstance().getFlowStore();
        if (flowStore != null && flowStore.flowDialog != null && flowStore.flowDialog.getOwnerActivity() == activity) {
            flowStore.flowDialog.dismiss();
        }
    }
}
