package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Answers of the SDK's server; they arrive on the SDK's background thread.
 */
public interface ResponseCallback {
    void onResponse(JSONObject response);

    /**
     * Failures are ignored unless a caller overrides this.
     */
    default void onFailure() {
    }
}
