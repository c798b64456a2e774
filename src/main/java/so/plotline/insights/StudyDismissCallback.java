package so.plotline.insights;

import so.plotline.insights.Helpers.AssetPreloader;
import so.plotline.insights.Modal.StudyModal;

/**
 * Shows a survey once its images are loaded, or failed to: it is then shown without them.
 */
public class StudyDismissCallback implements AssetPreloader.PreloadCallback {
    public final StudyModal studyModal;
    public final String studyId;

    public StudyDismissCallback(StudyModal studyModal, String studyId) {
        this.studyModal = studyModal;
        this.studyId = studyId;
    }

    @Override
    public void onComplete(boolean success) {
        // If the owner activity cannot be used, the flag is cleared so that a later study can
        // show.
        if (!Track.isActivityUsable(studyModal.getOwnerActivity())) {
            Track.clearStudyShown();
            return;
        }
        // activeStudy is set before show.
        InsightsManager.getInstance().activeStudy = studyModal;
        studyModal.show();
    }
}
