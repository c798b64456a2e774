package so.plotline.insights.Models;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Surveys by id and by trigger event, loaded from the config.
 */
public class StudyStore {
    public Map<String, StudyCampaign> studiesById = new ConcurrentHashMap<>();
    public Map<String, Set<String>> studyIdsByEvent = new ConcurrentHashMap<>();

    public void loadStudies(JSONArray studies) {
        for (int i = 0; studies != null && i < studies.length(); i++) {
            JSONObject json = studies.optJSONObject(i);
            if (json == null) continue;
            StudyCampaign study = new StudyCampaign(json);
            if (study.campaignId.isEmpty()) continue;
            studiesById.put(study.campaignId, study);
            study.indexByEvent(studyIdsByEvent);
        }
    }
}
