package so.plotline.insights.Models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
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
    /**
     * An empty id makes load() drop the campaign, so subclasses must set theirs before loading.
     */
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
        // A triggerEvents or userFilters value that is not an array throws here; fields read
        // before it keep their values.
        try {
            campaignId = json.optString("campaignId", "");
            campaignType = json.optString("campaignType", "");
            sessionLimitExempt = json.optBoolean("sessionLimitExempt", false);
            priority = json.optInt("priority", 0);
            labels = json.optJSONObject("labels");
            if (json.has("triggerEvents")) {
                triggerEvents = EventUtils.toStringList(json.getJSONArray("triggerEvents"));
                // Assigning triggerEvents makes a new list, so eventNames is pointed at it again
                // or it would keep the old empty one.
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
        // An empty filter list also passes, since the loop finds nothing to fail.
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
     * Parses each campaign of the array and keeps those with an id, by id and under each of their
     * trigger events.
     */
    public static <T extends Campaign> void load(JSONArray campaigns, Function<JSONObject, T> parse,
                                                 Map<String, T> byId, Map<String, Set<String>> idsByEvent) {
        // A null array loads nothing.
        for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
            JSONObject json = campaigns.optJSONObject(i);
            if (json == null) continue;
            T campaign = parse.apply(json);
            // A later campaign with the same id replaces the earlier one in byId, while the id
            // stays under the earlier one's events too.
            if (campaign.campaignId.isEmpty()) continue;
            byId.put(campaign.campaignId, campaign);
            for (String event : campaign.triggerEvents) {
                // Concurrent sets, so ids can be removed from them while another thread iterates.
                idsByEvent.computeIfAbsent(event, e -> ConcurrentHashMap.newKeySet()).add(campaign.campaignId);
            }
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
            // The callback is invoked directly from this task.
            callback.onResult(eligible, ineligible);
        });
    }
}
