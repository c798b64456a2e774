package so.plotline.insights.Models;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Surveys by id and by trigger event, loaded from the config.
 */
public class StudyStore {
    public Map<String, StudyCampaign> studiesById = new ConcurrentHashMap<>();
    public Map<String, Set<String>> studyIdsByEvent = new ConcurrentHashMap<>();

    public void loadStudies(JSONArray studies) {
        // Studies without an id are dropped; a later duplicate id replaces the earlier one.
        Campaign.load(studies, StudyCampaign::new, studiesById, studyIdsByEvent);
    }
}
