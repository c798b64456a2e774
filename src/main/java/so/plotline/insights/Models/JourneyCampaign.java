/*
 * Parses a journey as a campaign; its type and its id, taken from journeyId, override the base
 * parse.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class JourneyCampaign extends Campaign {

    public JourneyCampaign(JSONObject journey) {
        super(journey);
        campaignType = "JOURNEY";
        campaignId = journey.optString("journeyId", "");
    }
}
