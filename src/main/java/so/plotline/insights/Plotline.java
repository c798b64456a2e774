/*
 * Holds the SDK's shared state in one process-wide instance: the stores, the current user, the
 * server settings and the events known so far. init builds the stores and asks the server for
 * config. loadConfig runs when the reply arrives on the background thread: it reads the settings
 * and the server data, then marks the SDK initialized and replays the events that addPreInitEvent
 * queued meanwhile. The getters read whichever settings object was loaded last, and give defaults
 * before any has loaded. Fields are reached from both the main and the background thread, so each
 * shared collection has its own lock or is a concurrent list.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributesObserver;
import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Database.WidgetsUpdateTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.EventUtils;
import so.plotline.insights.Models.FeatureFlag;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.StoryIndex;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Tasks.EventsBatchUploader;

/**
 * The SDK's entry point: the host calls init once, then tracks events and reads flags.
 */
public class Plotline {
    /**
     * Prefix for attribute keys in KeyValueStore: an attribute "plan" is stored under
     * "attribute:plan", apart from other keys.
     */
    public static final String ATTRIBUTE_PREFIX = "attribute:";
    private static final Plotline instance = new Plotline();
    /**
     * Static and volatile: both loadConfig and setShouldDisablePlotline write it, and the last
     * write wins.
     */
    private static volatile boolean shouldDisablePlotline = false;

    private Context context;
    public String apiKey;
    public String userId;
    /**
     * Set to true only inside the preInitEvents lock, so addPreInitEvent and the replay in
     * loadConfig agree on it.
     */
    private volatile boolean initialized = false;
    /**
     * Pairs of event name and properties, held until loadConfig replays them; guarded by the
     * list's own monitor.
     */
    private final List<Object[]> preInitEvents = new ArrayList<>();
    /**
     * loadConfig replaces this object whole rather than editing it; until then it is empty, so
     * every getter returns its default.
     */
    private JSONObject settings = new JSONObject();
    /**
     * Names of the events known locally, from config and from ApiClient.registerEvent; guarded by
     * synchronizing on the set itself.
     */
    private final Set<String> events = new HashSet<>();
    /**
     * Maps a composite event name to its definitions; loadConfig fills it, and the getter returns
     * the map itself.
     */
    private final Map<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    private volatile boolean studyShown = false;
    /**
     * Guarded by this object's monitor through the synchronized methods below.
     */
    private int sessionCount = 0;
    private String currentPage = "";
    private Future<?> elementSearchTask;
    /**
     * Copy-on-write, so readers can iterate while another thread updates the widgets.
     */
    private final List<WidgetData> widgetsData = new CopyOnWriteArrayList<>();
    private WidgetsDataListener widgetsDataListener;

    private FeatureFlagStore featureFlagStore;
    private FlowStore flowStore;
    private StudyStore studyStore;
    private JourneyStore journeyStore;
    private StoryIndex eventStoryStore;
    private Application application;
    private ActivityCallback activityCallback;
    private EventsBatchUploader eventsBatchUploader;

    public interface WidgetsDataListener {
        void onWidgetsData(List<WidgetData> widgetsData);
    }

    public static Plotline getInstance() {
        return instance;
    }

    /**
     * Starts the SDK: creates the stores, follows the host's screens and loads the config from
     * the server; events tracked until it has loaded are replayed then.
     */
    public static void init(Context context, String apiKey, String userId) {
        Plotline plotline = getInstance();
        // Only the application context is kept, and the cast below depends on it being an
        // Application.
        plotline.context = context.getApplicationContext();
        plotline.apiKey = apiKey;
        plotline.userId = userId;
        // Every init builds new stores and a new uploader, and drops whatever the earlier ones
        // held.
        plotline.featureFlagStore = new FeatureFlagStore(context);
        plotline.flowStore = new FlowStore();
        plotline.studyStore = new StudyStore();
        plotline.journeyStore = new JourneyStore();
        plotline.eventStoryStore = new StoryIndex();
        plotline.eventsBatchUploader = new EventsBatchUploader();
        // A new init starts afresh: its config replaces what an earlier one loaded.
        plotline.initialized = false;
        plotline.studyShown = false;
        plotline.sessionCount = 0;
        plotline.events.clear();
        plotline.compositeCodeEventsMap.clear();
        plotline.widgetsData.clear();
        Application application = (Application) plotline.context;
        // The callbacks are registered only when the application changes, so a second init with
        // the same app does not register them twice.
        if (plotline.application != application) {
            plotline.application = application;
            plotline.activityCallback = new ActivityCallback();
            application.registerActivityLifecycleCallbacks(plotline.activityCallback);
            application.registerComponentCallbacks(plotline.activityCallback);
        }
        ApiClient.fetchConfig(new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If the reply lacks data, or loadConfig hits a JSON error before it ends, the
                    // error is only logged; initialized stays false and addPreInitEvent keeps
                    // queuing.
                    plotline.loadConfig(response.getJSONObject("data"));
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onFailure() {
                // Nothing is retried here, and initialized stays false.
                DebugHelper.log("Config could not be loaded");
            }
        });
    }

    private void loadConfig(JSONObject data) throws JSONException {
        // A missing settings object becomes an empty one, so every getter falls back to its
        // default.
        settings = data.optJSONObject("settings") != null ? data.getJSONObject("settings") : new JSONObject();
        shouldDisablePlotline = settings.optBoolean("shouldDisablePlotline", false);
        JSONArray knownEvents = settings.optJSONArray("events");
        synchronized (events) {
            // Config events are added to the set rather than replacing it, which keeps names
            // registered since init.
            events.addAll(knownEvents != null ? EventUtils.toStringList(knownEvents) : new ArrayList<>());
        }
        JSONObject composite = settings.optJSONObject("compositeEvents");
        if (composite != null) {
            Iterator<String> names = composite.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONArray definitions = composite.getJSONArray(name);
                ArrayList<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < definitions.length(); i++) {
                    list.add(definitions.getJSONObject(i));
                }
                // A name that appears again in a later config replaces its list; names the config
                // leaves out keep their old lists, since only init clears the map.
                compositeCodeEventsMap.put(name, list);
            }
        }
        flowStore.addFlows(data.optJSONArray("flows"));
        studyStore.loadStudies(data.optJSONArray("studies"));
        journeyStore.loadJourneys(data.optJSONArray("journeys"));
        eventStoryStore.loadStories(data.optJSONArray("stories"));
        JSONArray widgets = data.optJSONArray("widgets");
        if (widgets != null) {
            // Runs on the current thread, which is the background thread when called from the
            // config reply; it is not queued on TaskExecutor.
            new WidgetsUpdateTask(widgets, true, true).run();
        }
        JSONArray flags = data.optJSONArray("featureFlags");
        for (int i = 0; flags != null && i < flags.length(); i++) {
            FeatureFlag flag = new FeatureFlag(flags.getJSONObject(i));
            // Each flag is saved as its JSON text under its own key, so a flag with the same key
            // overwrites the stored one.
            KeyValueStore.putString(context, flag.key, flag.toJson().toString());
        }
        List<Object[]> queued;
        // Setting initialized and taking the queue in one locked step means each event is either
        // queued before the snapshot and replayed here, or sees initialized and is tracked at
        // once: never lost, never tracked twice.
        synchronized (preInitEvents) {
            initialized = true;
            queued = new ArrayList<>(preInitEvents);
            preInitEvents.clear();
        }
        // Replay runs outside the lock, in the order the events were queued, on the thread that
        // loaded the config.
        for (Object[] event : queued) {
            Track.trackEvent((String) event[0], (JSONObject) event[1], null);
        }
    }

    /**
     * Stores the user's attributes, read by user filters, and tells the observers of those that
     * changed.
     */
    public static void setAttributes(JSONObject attributes) {
        // Uses the context that init stored.
        Context context = getInstance().context;
        Map<String, String> changed = new HashMap<>();
        Iterator<String> keys = attributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are stored as text, so a number 3 becomes "3".
            String value = attributes.optString(key);
            // A value is written and reported only when it differs from the stored text: setting
            // plan to "gold" twice writes it once, and the second call reports nothing.
            if (!value.equals(KeyValueStore.getString(context, ATTRIBUTE_PREFIX + key, null))) {
                KeyValueStore.putString(context, ATTRIBUTE_PREFIX + key, value);
                changed.put(key, value);
            }
        }
        // Observers are notified even when nothing changed, and then get an empty map.
        AttributesObserver.notifyChanged(changed);
    }

    public static void trackPage(String page) {
        getInstance().currentPage = page;
        // currentPage is set first; the page is then tracked as an event named "a:" plus the page.
        Track.trackEvent("a:" + page, null, null);
    }

    /**
     * Queues the event until config has loaded and tracks it at once after that; the check and the
     * queueing share a lock with the replay in loadConfig.
     */
    public void addPreInitEvent(String event, JSONObject properties) {
        boolean replayNow;
        synchronized (preInitEvents) {
            replayNow = initialized;
            if (!replayNow) {
                preInitEvents.add(new Object[]{event, properties});
            }
        }
        if (replayNow) {
            Track.trackEvent(event, properties, null);
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean getInitialized() {
        return initialized;
    }

    public String getFramework() {
        return "NATIVE";
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public Set<String> getEvents() {
        synchronized (events) {
            // Returns a copy taken under the lock, so callers can iterate it while events are
            // added.
            return new HashSet<>(events);
        }
    }

    public void addEvent(String event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public String getMetricEventsType() {
        // Gives "NONE" when the settings lack the key, including before any config loads.
        return settings.optString("metricEventsType", "NONE");
    }

    public List<String> getMetricEvents() {
        return settingsList("metricEvents");
    }

    public List<String> getStoredEvents() {
        return settingsList("storedEvents");
    }

    /**
     * A missing key gives an empty list, as does an array that EventUtils throws on while
     * converting.
     */
    private List<String> settingsList(String key) {
        try {
            JSONArray list = settings.optJSONArray(key);
            return list != null ? EventUtils.toStringList(list) : new ArrayList<>();
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    public Map<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        // Returns the map itself, not a copy, so callers see the entries that later configs add.
        return compositeCodeEventsMap;
    }

    public boolean getShouldDisableBackPressedListener() {
        return settings.optBoolean("shouldDisableBackPressedListener", false);
    }

    public boolean getShouldPassthroughBackClicked() {
        return settings.optBoolean("shouldPassthroughBackClicked", false);
    }

    public boolean getShouldSyncPushPermission() {
        return settings.optBoolean("shouldSyncPushPermission", false);
    }

    public boolean getShouldRegisterActivityEvents() {
        return settings.optBoolean("shouldRegisterActivityEvents", false);
    }

    public boolean shouldRegisterAttributesEvents() {
        return settings.optBoolean("shouldRegisterAttributesEvents", false);
    }

    public boolean getShouldDisableEventStories() {
        return settings.optBoolean("shouldDisableEventStories", false);
    }

    public boolean getShouldDisableTriggerLoaderEarlyDismiss() {
        return settings.optBoolean("shouldDisableTriggerLoaderEarlyDismiss", false);
    }

    public boolean getShouldDisableStoryOpenV2() {
        return settings.optBoolean("shouldDisableStoryOpenV2", false);
    }

    public boolean getShouldDisablePlotline() {
        // Unlike the other flags, this one lives in a field, so setShouldDisablePlotline can
        // override the config until the next config loads.
        return shouldDisablePlotline;
    }

    public static void setShouldDisablePlotline(boolean disable) {
        shouldDisablePlotline = disable;
    }

    public boolean getStudyShown() {
        return studyShown;
    }

    public void setStudyShown(boolean shown) {
        studyShown = shown;
    }

    public synchronized void resetSessionCount() {
        sessionCount = 0;
    }

    public synchronized void incrementSessionCount() {
        sessionCount++;
    }

    /**
     * Settings' sessionCampaignLimit caps the campaigns shown in a session; 0 means no cap.
     */
    public synchronized boolean hasExceededFlowsLimit() {
        // With a limit of 3, counts 0 to 2 pass and 3 or more exceed; a limit of 0 or less never
        // exceeds.
        int limit = settings.optInt("sessionCampaignLimit", 0);
        return limit > 0 && sessionCount >= limit;
    }

    public Future<?> getElementSearchTask() {
        return elementSearchTask;
    }

    public void setElementSearchTask(Future<?> task) {
        elementSearchTask = task;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return eventsBatchUploader;
    }

    public FeatureFlagStore getFeatureFlagStore() {
        return featureFlagStore;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    public StoryIndex getEventStoryStore() {
        return eventStoryStore;
    }

    public ActivityCallback getActivityCallback() {
        return activityCallback;
    }

    public Activity getResumedActivity() {
        // Null until init has registered the lifecycle callback.
        return activityCallback != null ? activityCallback.getCurrentActivity() : null;
    }

    public List<WidgetData> getWidgetsData() {
        // Returns the live list, so callers see later updates, and iterating it works on a
        // snapshot.
        return widgetsData;
    }

    public void setWidgetsDataListener(WidgetsDataListener listener) {
        widgetsDataListener = listener;
    }

    /**
     * Called with the widgets on the main thread whenever they arrive or change.
     */
    public void notifyWidgetsData() {
        // The listener is read once, so it cannot turn null between the check and the post; it
        // gets the live list, not a copy.
        WidgetsDataListener listener = widgetsDataListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onWidgetsData(widgetsData));
        }
    }
}
