/*
 * Parses a widget campaign from JSON on top of the Campaign base fields, keeping the raw object in
 * json. widgetType decides what content is parsed: a FlowStep for DEFAULT, a StoriesContent for
 * STORIES and nothing for other types. Parsing stops at the first missing or mistyped required
 * key, leaving later fields at their initial values.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class WidgetItem extends Campaign{
    public String clientElementId;
    public FlowStep step;
    public String contentHash = null;
    public JSONObject json;
    public String journeyId;
    public String widgetType = "DEFAULT";
    public StoriesContent storiesContent = new StoriesContent();
    /**
     * Defaults to one day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public Long ttl = 24 * 60 * 60 * 1000L;
    public Boolean inTargetGroup = true;
    public Double preloadHeight = 0.0;
    public WidgetTransitionSettings transitionSettings = new WidgetTransitionSettings();
    public String loaderUrl = "";
    public String renderMode = "FLUTTER";
    public boolean keepAlive = true;
    public boolean shouldRefreshWidget;
    public int refreshInterval;

    public WidgetItem(JSONObject widget) {
        super(widget);
        try {
            contentHash = widget.optString("contentHash", null);
            campaignType = "WIDGET";
            json = widget;
            renderMode = widget.optString("renderMode", "FLUTTER");
            keepAlive = widget.optBoolean("keepAlive", true);

            // Use widgetId as campaign id if it exists.
            if(widget.has("widgetId")) {
                // Without widgetId, whatever campaignId the base constructor left is kept.
                campaignId = widget.getString("widgetId");
            }

            // Set clientElementId
            this.clientElementId = widget.getString("clientElementId");

            if (widget.has("userFilters")) {
                userFilters = UserFilterParser.parse(widget.getJSONArray("userFilters"));
            } else {
                userFilters = new ArrayList<>();
            }

            if (widget.has("widgetType")) {
                this.widgetType = widget.getString("widgetType");
            }

            if(widget.has("ttl")) {
                this.ttl = widget.getLong("ttl");
            }

            // optString without a fallback yields an empty string for a missing journeyId or
            // widgetLoaderUrl.
            this.journeyId = widget.optString("journeyId");
            this.preloadHeight = widget.optDouble("preloadHeight", 0.0);
            this.loaderUrl = widget.optString("widgetLoaderUrl");
            JSONObject transitionSettingsJson = widget.optJSONObject("widgetTransitionSettings");
            if (transitionSettingsJson != null) {
                this.transitionSettings = new WidgetTransitionSettings(transitionSettingsJson);
            }
            this.shouldRefreshWidget = widget.optBoolean("shouldRefreshWidget", false);
            // refreshInterval is 1000 when the key is absent, but 0 if parsing stopped before this
            // line.
            this.refreshInterval = widget.optInt("refreshInterval", 1000);
            this.inTargetGroup = widget.optBoolean("inTargetGroup", true);

            // Widget Type specific parsing
            switch (widgetType) {
                case "DEFAULT":
                    // A missing widgetStep or content object throws here after all other fields
                    // are set, so only step or storiesContent keeps its initial value.
                    this.step = new FlowStep(widget.getJSONObject("widgetStep"));
                    break;

                case "STORIES":
                    this.storiesContent = new StoriesContent(widget.getJSONObject("content"));
                    break;
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
