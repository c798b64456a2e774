/*
 * Parses a flow campaign from JSON on top of the Campaign base fields, covering its trigger
 * events, element targeting and user filters. Parsing runs in a single try block, so the first
 * missing required key logs the error and leaves every later field at its initial value.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.EventUtils;

public class FlowItem extends Campaign {
    public Boolean shouldSendOnlyTrue = false;
    public Boolean repeatTrigger = false;
    public String flowType;
    public JSONArray marginFilter;
    public String clientElementId;
    public String clientFragmentId = "";
    public String journeyId;
    public ClientElementSelector clientElementSelector;

    public FlowItem(JSONObject flow) {
        super(flow);
        try {
            campaignType = "FLOW";
            // triggerEvents, flowId, flowType and clientElementId are required and read first; if
            // any is absent, none of the optional fields below are read.
            this.triggerEvents = EventUtils.toStringList(flow.getJSONArray("triggerEvents"));
            campaignId = flow.getString("flowId");

            this.flowType = flow.getString("flowType");
            this.clientElementId = flow.getString("clientElementId");
            // The string "null" is stored as an empty id, the same value as having no element.
            if (this.clientElementId.equals("null")) { this.clientElementId = ""; }

            if (flow.has("clientFragmentId")) this.clientFragmentId = flow.getString("clientFragmentId");
            if (flow.has("journeyId")) this.journeyId = flow.getString("journeyId");
            if (flow.has("shouldSendOnlyTrue")) this.shouldSendOnlyTrue = flow.getBoolean("shouldSendOnlyTrue");
            this.repeatTrigger = flow.optBoolean("repeatTrigger", false);

            // userFilters is required as well; without it, marginFilter and clientElementSelector
            // stay null even when they are present.
            userFilters = UserFilterParser.parse(flow.getJSONArray("userFilters"));

            if (flow.has("marginFilter")) {
                this.marginFilter = flow.getJSONArray("marginFilter");
            }

            // Check for clientElementSelector
            if (flow.has("clientElementSelector")) {
                this.clientElementSelector = new ClientElementSelector(flow.getJSONObject("clientElementSelector"));
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
            DebugHelper.log("Error parsing Flow JSON: " + e.getMessage());
        }
    }
}
