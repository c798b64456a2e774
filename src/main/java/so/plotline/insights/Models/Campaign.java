package so.plotline.insights.Models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.EventUtils;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Fields shared by every campaign; subclasses set their own id and type after this parse.
 */
public class Campaign {
    public String campaignId = "";
    public String campaignType = "";
    public List<String> triggerEvents = new ArrayList<>();
    /**
     * The events the campaign listens to: its trigger events.
     */
    public List<String> eventNames = triggerEvents;
    /**
     * Null when the JSON has none, which eligibility reads as no filters.
     */
    public List<UserFilterParser.UserFilter> userFilters;
    public boolean sessionLimitExempt = false;
    public int priority = 0;
    public JSONObject labels;

    public interface EligibilityCallback {
        void onResult(List<Campaign> eligible, List<Campaign> ineligible);
    }

    public Campaign(JSONObject json) {
        try {
            campaignId = json.optString("campaignId", "");
            campaignType = json.optString("campaignType", "");
            sessionLimitExempt = json.optBoolean("sessionLimitExempt", false);
            priority = json.optInt("priority", 0);
            labels = json.optJSONObject("labels");
            if (json.has("triggerEvents")) {
                triggerEvents = EventUtils.toStringList(json.getJSONArray("triggerEvents"));
                eventNames = triggerEvents;
            }
            if (json.has("userFilters")) {
                userFilters = UserFilterParser.parse(json.getJSONArray("userFilters"));
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * A campaign is eligible when every one of its user filters holds.
     */
    public boolean isEligible(Context context) {
        if (userFilters == null) {
            return true;
        }
        for (UserFilterParser.UserFilter filter : userFilters) {
            if (!filter.matches(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the campaign's id under each of its trigger events.
     */
    public void indexByEvent(Map<String, Set<String>> idsByEvent) {
        for (String event : triggerEvents) {
            Set<String> ids = idsByEvent.get(event);
            if (ids == null) {
                ids = ConcurrentHashMap.newKeySet();
                idsByEvent.put(event, ids);
            }
            ids.add(campaignId);
        }
    }

    /**
     * Evaluates the user filters off the main thread and calls back there, keeping list order.
     */
    public static void partitionByEligibility(List<Campaign> campaigns, EligibilityCallback callback) {
        TaskExecutor.execute(() -> {
            Context context = Plotline.getInstance().getContext();
            List<Campaign> eligible = new ArrayList<>();
            List<Campaign> ineligible = new ArrayList<>();
            for (Campaign campaign : campaigns) {
                (campaign.isEligible(context) ? eligible : ineligible).add(campaign);
            }
            callback.onResult(eligible, ineligible);
        });
    }
}
