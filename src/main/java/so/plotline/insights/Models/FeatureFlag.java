/*
 * Parses a feature-flag campaign from JSON on top of the Campaign base fields, and writes a subset
 * of its fields back to JSON, which also serves as its string form.
 */
package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class FeatureFlag extends Campaign {
    public Boolean inTargetGroup = false;
    public String key = "";
    public String experimentType = "";
    public String variantId = "";
    public String payload = "";
    public Boolean isTestUser = false;

    public FeatureFlag(JSONObject featureFlagJSON) {
        super(featureFlagJSON);
        try {
            campaignType = "FEATURE_FLAG";
            // featureFlagId is required and read first, so without it every field below keeps its
            // initial value: inTargetGroup and isTestUser false, strings empty.
            campaignId = featureFlagJSON.getString("featureFlagId");
            experimentType = featureFlagJSON.optString("experimentType", "");
            inTargetGroup = featureFlagJSON.optBoolean("inTargetGroup", false);
            payload = featureFlagJSON.optString("payload", "");
            variantId = featureFlagJSON.optString("variantId", "");
            key = featureFlagJSON.optString("key", "");

            // A missing userFilters array throws here after the optional fields are already set,
            // so only isTestUser is left at false.
            userFilters = UserFilterParser.parse(featureFlagJSON.getJSONArray("userFilters"));
            isTestUser = featureFlagJSON.optBoolean("isTestUser", false);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Writes six fields; isTestUser, userFilters and campaignType are not included, and a
     * JSONException from put drops only the fields after it.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("inTargetGroup", inTargetGroup);
            json.put("featureFlagId", campaignId);
            json.put("experimentType", experimentType);
            json.put("variantId", variantId);
            json.put("payload", payload);
        } catch (JSONException ignore) {
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }
}
