/*
 * Parses a survey as a campaign, typed STUDY, with its id taken from studyId.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class StudyCampaign extends Campaign {

    public StudyCampaign(JSONObject study) {
        super(study);
        campaignType = "STUDY";
        campaignId = study.optString("studyId", "");
    }
}
