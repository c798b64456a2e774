/*
 * Indexes story campaigns by id and by trigger event, so that the stories matching a set of events
 * can be looked up. loadStories builds fresh maps and publishes them through volatile fields, and
 * each lookup copies a field into a local first. loadStories never modifies a map after it has
 * been published.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StoryIndex {
    public volatile Map<String, Campaign> storiesById = new HashMap<>();
    public volatile Map<String, Set<String>> storyIdsByEvent = new HashMap<>();

    /**
     * Replaces the whole index, and a null array empties it. Entries are skipped when they are not
     * objects, lack triggerEvents, have an empty storyId or parse to null or empty triggerEvents;
     * an exception skips only its own entry.
     */
    public void loadStories(JSONArray stories) {
        Map<String, Campaign> newStoriesById = new HashMap<>();
        Map<String, Set<String>> newStoryIdsByEvent = new HashMap<>();

        if (stories == null) {
            storiesById = newStoriesById;
            storyIdsByEvent = newStoryIdsByEvent;
            return;
        }

        for (int i = 0; i < stories.length(); i++) {
            try {
                JSONObject storyJson = stories.optJSONObject(i);
                if (storyJson == null || !storyJson.has("triggerEvents")) {
                    continue;
                }

                Campaign parsedStory = new Campaign(storyJson);
                String storyId = storyJson.optString("storyId", "");
                parsedStory.campaignId = storyId;
                parsedStory.campaignType = "STORY";

                if (storyId.equals("")) continue;
                if (parsedStory.triggerEvents == null || parsedStory.triggerEvents.isEmpty()) continue;
                if (parsedStory.userFilters == null) {
                    parsedStory.userFilters = new ArrayList<>();
                }

                // A repeated storyId overwrites the earlier story here, while the earlier story's
                // events still list that id, so they now resolve to the later story.
                newStoriesById.put(parsedStory.campaignId, parsedStory);

                for (String event : parsedStory.triggerEvents) {
                    Set<String> storyIds = newStoryIdsByEvent.get(event);
                    if (storyIds == null) {
                        // LinkedHashSet keeps ids in input order and drops duplicates; for
                        // example, A on [open, tap] and B on [tap] gives open mapping to {A} and
                        // tap to {A, B}.
                        storyIds = new LinkedHashSet<>();
                        newStoryIdsByEvent.put(event, storyIds);
                    }
                    storyIds.add(parsedStory.campaignId);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        storiesById = newStoriesById;
        storyIdsByEvent = newStoryIdsByEvent;
    }

    public Set<String> getStoryIdsForEvents(Set<String> eligibleEvents) {
        Set<String> storyIds = new LinkedHashSet<>();
        Map<String, Set<String>> index = storyIdsByEvent;

        if (eligibleEvents == null || index.isEmpty()) {
            return storyIds;
        }

        // Ids come out in the order of eligibleEvents, then of the input array, each only once;
        // with the example above, events open then tap return A, B.
        for (String event : eligibleEvents) {
            Set<String> eventStoryIds = index.get(event);
            if (eventStoryIds == null) continue;
            storyIds.addAll(eventStoryIds);
        }

        return storyIds;
    }

    public List<Campaign> getStoriesForEvents(Set<String> eligibleEvents) {
        List<Campaign> stories = new ArrayList<>();
        Map<String, Campaign> storiesById = this.storiesById;

        for (String storyId : getStoryIdsForEvents(eligibleEvents)) {
            Campaign story = storiesById.get(storyId);
            // storiesById is read separately from storyIdsByEvent, so a reload between the two
            // reads can leave an id with no story, and such ids are skipped.
            if (story == null) continue;
            stories.add(story);
        }

        return stories;
    }
}
