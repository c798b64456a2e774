package so.plotline.insights.Models;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Journeys by id and by trigger event, loaded from the config.
 */
public class JourneyStore {
    public Map<String, JourneyCampaign> journeysById = new ConcurrentHashMap<>();
    public Map<String, Set<String>> journeyIdsByEvent = new ConcurrentHashMap<>();

    public void loadJourneys(JSONArray journeys) {
        for (int i = 0; journeys != null && i < journeys.length(); i++) {
            JSONObject json = journeys.optJSONObject(i);
            if (json == null) continue;
            JourneyCampaign journey = new JourneyCampaign(json);
            if (journey.campaignId.isEmpty()) continue;
            journeysById.put(journey.campaignId, journey);
            journey.indexByEvent(journeyIdsByEvent);
        }
    }

    /**
     * An entered journey stays known by id but is no longer started by its events.
     */
    public void markEntered(String journeyId) {
        for (Set<String> ids : journeyIdsByEvent.values()) {
            ids.remove(journeyId);
        }
    }
}
