/*
 * Answers feature-flag queries by reading a flag's JSON from KeyValueStore under its key and
 * parsing it into a FeatureFlag on every call, with no caching. The static helpers reach the store
 * through the Plotline singleton and return false or null when it has none. The instance methods
 * turn any parsing failure into those same results.
 */
package so.plotline.insights.Models;

import android.content.Context;

import org.json.JSONObject;

import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class FeatureFlagStore {

    public Context context;

    public FeatureFlagStore(Context context) {
        // Keeping the application context rather than the caller's avoids holding an Activity
        // alive for as long as the store lives.
        this.context = context.getApplicationContext();
    }

    public static Boolean isFeatureFlagEnabled(String flagKey) {
        FeatureFlagStore flagStore = Plotline.getInstance().getFeatureFlagStore();
        if (flagStore == null) {
            return false;
        }
        return flagStore.isInTargetGroup(flagKey);
    }

    public static String getVariant(String flagKey) {
        FeatureFlagStore flagStore = Plotline.getInstance().getFeatureFlagStore();
        if (flagStore == null) {
            return null;
        }
        return flagStore.getVariantIdFor(flagKey);
    }

    public static String getPayload(String flagKey) {
        FeatureFlagStore flagStore = Plotline.getInstance().getFeatureFlagStore();
        if (flagStore == null) {
            return null;
        }
        return flagStore.getPayloadFor(flagKey);
    }

    public Boolean isInTargetGroup(String flagKey) {
        try {
            // A key with nothing stored reads as "{}", which has no featureFlagId, so parsing
            // stops and inTargetGroup stays false.
            String flagData = KeyValueStore.getString(context, flagKey, "{}");
            JSONObject flagJson = new JSONObject(flagData);
            FeatureFlag flag = new FeatureFlag(flagJson);
            return flag.inTargetGroup;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    public String getVariantIdFor(String flagKey) {
        try {
            String flagData = KeyValueStore.getString(context, flagKey, "{}");
            JSONObject flagJson = new JSONObject(flagData);
            FeatureFlag flag = new FeatureFlag(flagJson);
            // Only multi-variate experiments expose a variant id; any other or missing
            // experimentType yields null, even for a flag whose user is in the target group.
            if (!flag.experimentType.equals("multi-variate")) {
                return null;
            }
            return flag.variantId;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    public String getPayloadFor(String flagKey) {
        try {
            String flagData = KeyValueStore.getString(context, flagKey, "{}");
            JSONObject flagJson = new JSONObject(flagData);
            FeatureFlag flag = new FeatureFlag(flagJson);
            // The payload is returned only to users in the target group; others get null rather
            // than an empty string.
            if (!flag.inTargetGroup) {
                return null;
            }
            return flag.payload;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }
}
