package so.plotline.insights.Models;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Journeys by id and by trigger event, loaded from the config.
 */
public class JourneyStore {
    public Map<String, JourneyCampaign> journeysById = new ConcurrentHashMap<>();
    public Map<String, Set<String>> journeyIdsByEvent = new ConcurrentHashMap<>();

    public void loadJourneys(JSONArray journeys) {
        Campaign.load(journeys, JourneyCampaign::new, journeysById, journeyIdsByEvent);
    }

    /**
     * An entered journey stays known by id but is no longer started by its events.
     */
    public void markEntered(String journeyId) {
        // Removing it from every event set; journeysById is left as is, and an unknown id changes
        // nothing.
        for (Set<String> ids : journeyIdsByEvent.values()) {
            ids.remove(journeyId);
        }
    }
}
