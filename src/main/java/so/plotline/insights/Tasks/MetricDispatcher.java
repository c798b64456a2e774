package so.plotline.insights.Tasks;

import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Plotline;

public class MetricDispatcher {

    /**
     * Adds the event to the batch that the uploader posts on its next flush.
     */
    public static void dispatch(MetricEvent event) {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        // The uploader is null before init, so events dispatched then are dropped.
        if (uploader != null) {
            uploader.add(event);
        }
    }
}
