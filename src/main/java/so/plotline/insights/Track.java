/*
 * Turns each tracked event into campaign display on the shared Plotline singleton. trackEvent
 * sanitizes the event, queues it until initialization, adds matching composite event names,
 * triggers flows, sends metrics and logs the event. It then gathers flow, study, journey and story
 * campaigns for all those names and passes them to triggerCampaigns. The path continues through
 * checkEligibility and showCampaigns, where the server's fetchCampaigns reply picks which kind of
 * campaign to show. The singleton's studyShown flag is the shared gate: study and story display
 * set it, clearStudyShown resets it, and showCampaigns does nothing while it is set.
 * resolveActivity and findActivity find the Activity that modals and story dialogs are shown on.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Database.WidgetsUpdateTask;
import so.plotline.insights.Database.EventLogTask;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.EventUtils;
import so.plotline.insights.Helpers.AssetPreloader;
import so.plotline.insights.Helpers.DebugParamBuilder;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.QuestionParser;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StudyCampaign;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Models.StoryIndex;
import so.plotline.insights.Models.FlowItem;
import so.plotline.insights.Models.StoriesContent;
import so.plotline.insights.Models.JourneyCampaign;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Tasks.CompositeEventMatcher;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.MetricDispatcher;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Handles flows, studies, events and metrics.
 */
public class Track {

    /**
     * Track an event with properties.
     */
    public static void trackEvent(String event, JSONObject properties, Context context){
        // A null event name is dropped without logging. A null properties object is allowed, and
        // each later step checks for it.
        if (event == null)
            return;
        try {
            // Properties are sanitized before the pre-init check, so events queued before
            // initialization are stored in sanitized form.
            properties = EventUtils.sanitize(properties);

            // Before initialization the event is only queued: no breadcrumb, registration, flows,
            // metrics or campaigns run for it here.
            if (!Plotline.getInstance().getInitialized()) {
                // Cache event until initialization is complete
                Plotline.getInstance().addPreInitEvent(event, properties);
                return;
            }
            BreadcrumbLogger.logEvent(event);
            Plotline plotline = Plotline.getInstance();
            // This set starts with the raw event and later gains composite event names. Flow
            // triggering, metrics, the event log and the store lookups all work over the whole
            // set, not just the raw name.
            Set<String> eventNames = new HashSet<>();
            eventNames.add(event);
            boolean shouldRegisterAttributesEvents = plotline.shouldRegisterAttributesEvents();
            // Registration needs attribute registration on and an event not already known. Names
            // starting with "a:" also need activity-event registration, so "a:Home" is skipped
            // when that is off, while "Purchase" with properties {price, qty} is registered with
            // keys [price, qty].
            if (shouldRegisterAttributesEvents && !plotline.getEvents().contains(event)) {
                if (Plotline.getInstance().getShouldRegisterActivityEvents() || !event.startsWith("a:")) {
                    ArrayList<String> propertyList = new ArrayList<>();
                    if (properties != null) {
                        Iterator<String> keys = properties.keys();
                        while (keys.hasNext()) {
                            propertyList.add(keys.next());
                        }
                    }
                    // Only the property keys are sent here, not their values.
                    ApiClient.registerEvent(event, propertyList, null, null);
                }
            }

            // Check if composite events have been generated from this event's properties
            if (properties != null && plotline.getCompositeCodeEventsMap().size() > 0) {
                ArrayList<JSONObject> compositeEvents = plotline.getCompositeCodeEventsMap().get(event);
                if (compositeEvents != null && compositeEvents.size() > 0) {
                    eventNames.addAll(CompositeEventMatcher.match(compositeEvents, properties));
                }
            }

            // Local flows fire here for every name with manual launch off, before the
            // server-driven campaign pass at the end.
            plotline.getFlowStore().triggerFlows(context, eventNames, false);

            String metricEventsType = plotline.getMetricEventsType();

            // The metric block runs under type ALL or SELECTED, and also under any other type when
            // the metric events list is not empty.
            if (metricEventsType.equals("ALL") ||
                    metricEventsType.equals("SELECTED") ||
                    plotline.getMetricEvents().size() > 0) {

                JSONArray metrics = new JSONArray();
                try {
                    for (String eventName : eventNames) {
                        JSONObject metricEvent = new JSONObject();
                        metricEvent.put("eventName", eventName);
                        // Properties go only on the entry for the raw event; composite names are
                        // sent with eventName alone.
                        if (properties != null && event.equals(eventName))
                            metricEvent.put("properties", properties);

                        // Names in the metric events list are batched for postMetrics and are not
                        // also dispatched one by one. Other names are dispatched singly under ALL,
                        // or under SELECTED only when listed in stored events.
                        if (plotline.getMetricEvents().contains(eventName)) {
                            metrics.put(metricEvent);
                        }
                        else if (metricEventsType.equals("ALL")) {
                            MetricDispatcher.dispatch(new MetricEvent(metricEvent));
                        }
                        else if (metricEventsType.equals("SELECTED")){
                            if (plotline.getStoredEvents().contains(eventName)) {
                                MetricDispatcher.dispatch(new MetricEvent(metricEvent));
                            }
                        }
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }

                // The batch is posted only when at least one name was in the metric events list.
                if (metrics.length() > 0) {
                    ApiClient.postMetrics(metrics, new ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A non-empty data.updatedWidgets array starts a
                                // WidgetsUpdateTask. Any parse error, including a missing "data"
                                // object, is swallowed, and a failed request does nothing.
                                JSONArray updatedWidgets = response.getJSONObject("data")
                                        .optJSONArray("updatedWidgets");
                                if (updatedWidgets != null && updatedWidgets.length() > 0) {
                                    TaskExecutor.execute(new WidgetsUpdateTask(updatedWidgets,
                                            true, true));
                                }
                            }
                            catch (Exception ignored) { }
                        }

                        @Override
                        public void onFailure() { }
                    });
                }
            }

            // The log task gets the raw event, the full name set and the sanitized properties.
            TaskExecutor.execute(new EventLogTask(event, eventNames, properties));

            // Get studies associated with this event or any of its composite events
            Set<String> studyIds = new HashSet<>();
            // Each store maps an event name to campaign ids. The HashSets remove duplicates, so a
            // study linked to both "Purchase" and a composite derived from it is added once.
            for (String name : eventNames) {
                if (plotline.getStudyStore().studyIdsByEvent.containsKey(name)) {
                    Set<String> idsForEvent = plotline.getStudyStore().studyIdsByEvent.get(name);
                    if (idsForEvent != null) {
                        studyIds.addAll(idsForEvent);
                    }
                }
            }

            // Get flows associated with this event or any of its composite events
            Set<String> flowIds = new HashSet<>();
            for (String name : eventNames) {
                if (plotline.getFlowStore().flowIdsByEvent.containsKey(name)) {
                    Set<String> idsForEvent = plotline.getFlowStore().flowIdsByEvent.get(name);
                    if (idsForEvent != null) {
                        flowIds.addAll(idsForEvent);
                    }
                }
            }

            // Get journeys associated with this event or any of its composite events
            Set<String> journeyIds = new HashSet<>();
            for (String name : eventNames) {
                if (plotline.getJourneyStore().journeyIdsByEvent.containsKey(name)) {
                    Set<String> idsForEvent = plotline.getJourneyStore().journeyIdsByEvent.get(name);
                    if (idsForEvent != null) {
                        journeyIds.addAll(idsForEvent);
                    }
                }
            }

            // Candidates are appended as flows, then studies, then journeys, then event stories.
            // showCampaigns sorts them later.
            List<Campaign> campaigns = new ArrayList<>();

            if (flowIds.size() > 0) {
                for (String id : flowIds) {
                    FlowItem flow = plotline
                            .getFlowStore()
                            .flowsById.get(id);
                    // Ids with no flow left in flowsById are skipped.
                    if (flow == null) {
                        continue;
                    }
                    // Flows bound to a client element, by a non-empty element id or a valid
                    // selector, are left out of event-triggered campaigns.
                    if (!flow.clientElementId.isEmpty() ||
                            ClientElementSelector.isValid(flow.clientElementSelector)) {
                        continue;
                    }
                    campaigns.add(flow);
                }
            }

            if (studyIds.size() > 0) {
                for (String id : studyIds) {
                    StudyCampaign campaign = plotline.getStudyStore().studiesById.get(id);
                    if (campaign == null) {
                        continue;
                    }
                    campaigns.add(campaign);
                }
            }

            if (journeyIds.size() > 0) {
                for (String id : journeyIds) {
                    JourneyCampaign campaign = plotline.getJourneyStore().journeysById.get(id);
                    if (campaign == null) {
                        continue;
                    }
                    campaigns.add(campaign);
                }
            }

            // This adds nothing when event stories are disabled or a study is already shown.
            campaigns.addAll(getEventStoryCampaigns(plotline.getEventStoryStore(), eventNames));

            triggerCampaigns(campaigns, event, eventNames, properties, context);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Looks up the flow named by currentFlowId. If its event names overlap this event's names, the
     * check is deferred to the main looper; otherwise checkEligibility runs on the calling thread.
     * Exceptions are logged, not rethrown.
     */
    public static void triggerCampaigns(List<Campaign> potentialCampaigns, String event,
                                 Set<String> eventNames,
                                 JSONObject properties, Context context) {
        try {
            Plotline plotline = Plotline.getInstance();
            String currentFlowId = plotline.getFlowStore().currentFlowId;
            Campaign currentFlow = plotline.getFlowStore().getFlow(currentFlowId);
            if (currentFlow != null && !Collections.disjoint(currentFlow.eventNames, eventNames)) {
                // The current flow reacts to these events, so check eligibility on the main thread
                // Posted to the main looper so the eligibility check and the back-press log run
                // after the current flow's own handling on the UI thread; the early return keeps
                // the check from also running synchronously.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // studyShown is read when the posted task runs, not when it was posted.
                        if (Plotline.getInstance().getStudyShown()) {
                            ActivityCallback.logBackPressEvent();
                        }
                        checkEligibility(potentialCampaigns, event, eventNames, properties, context);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
                return;
            }

            checkEligibility(potentialCampaigns, event, eventNames, properties, context);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Prepare potential campaigns for trigger by eligibility
     */
    public static void checkEligibility(List<Campaign> potentialCampaigns, String event,
                                 Set<String> eventNames, JSONObject properties, Context context) {
        // A null or empty candidate list returns before any logging or eligibility work.
        if (potentialCampaigns == null || potentialCampaigns.size() <= 0)
            return;
        try {
            DebugHelper.log("Eligibility check start with " + potentialCampaigns.size() + " campaigns");
            // The eligible list goes on to showCampaigns with manual launch off. The ineligible
            // list is not used, and an empty eligible list ends the chain.
            Campaign.partitionByEligibility(potentialCampaigns, (eligible, ineligible) -> {
                if (eligible == null || eligible.size() == 0) {
                    return;
                }
                try {
                    DebugHelper.log("Campaign Trigger start with " + eligible.size() +
                            " campaigns");
                    showCampaigns(eligible, event, eventNames, properties, context, false);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Show triggered campaigns
     */
    public static void showCampaigns(List<Campaign> potentialCampaigns, String event, Set<String> eventNames,
                              JSONObject properties, Context context, boolean shouldLaunchManually) {
        // shouldLaunchManually is only passed on to triggerFlows in the FLOW branch of the server
        // response.
        if (potentialCampaigns == null || potentialCampaigns.isEmpty())
            return;
        try {
            Plotline plotline = Plotline.getInstance();

            // While studyShown is set, no campaign of any type is fetched.
            if (plotline.getStudyShown()) {
                // Campaign already active
                return;
            }

            List<Campaign> campaigns = potentialCampaigns;

            // check if user has exceeded session campaign limit
            if (plotline.hasExceededFlowsLimit()){
                // Past the limit, only session-limit-exempt campaigns are kept, in a new list so
                // the caller's list is unchanged. For example, three candidates with one exempt
                // leave one; with none exempt the empty check below returns.
                DebugHelper.log("Exceeded Session Campaign Limit");
                campaigns = new ArrayList<>();
                for (Campaign campaign : potentialCampaigns) {
                    if (campaign.sessionLimitExempt) {
                        campaigns.add(campaign);
                    }
                }
            }

            if (campaigns.isEmpty()) {
                return;
            }

            // Neither return value is used, so any effect falls on campaigns itself. When the
            // limit was not exceeded, that is the very list the caller passed in.
            EventUtils.filterCampaigns(campaigns);
            EventUtils.sortCampaigns(campaigns);

            // Kept for the NONE branch, which removes journey flows from this filtered list.
            final List<Campaign> eligibleList = campaigns;

            // get the correct campaign to show
            ApiClient.fetchCampaigns(campaigns, event, properties, response -> {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String campaignType = data.getString("campaignType");
                    DebugHelper.log("Campaign trigger response received with " + campaignType);

                    // For every id in these arrays, a "Plotline Control Group Assigned" event is
                    // logged with that id, whatever the campaignType.
                    if (data.has("newJourneysNotEntered")) {
                        JSONArray journeys = data.getJSONArray("newJourneysNotEntered");
                        for (int i = 0; i < journeys.length(); i++) {
                            JSONObject jd = new JSONObject();
                            jd.put("journeyId", journeys.getString(i));
                            EventUtils.logInternalEvent("Plotline Control Group Assigned", jd, null);
                        }
                    }

                    if (data.has("newFlowsNotShown")) {
                        JSONArray flowIds = data.getJSONArray("newFlowsNotShown");
                        for (int i = 0; i < flowIds.length(); i++) {
                            JSONObject fd = new JSONObject();
                            fd.put("flowId", flowIds.getString(i));
                            EventUtils.logInternalEvent("Plotline Control Group Assigned", fd, null);
                        }
                    }

                    // A campaignType matching no case does nothing, and the loader is not hidden
                    // here.
                    switch (campaignType){
                        case "STUDY":
                            final JSONObject studyData = data.getJSONObject("studyData");
                            final String studyId = studyData.getString("studyId");
                            EventUtils.validateId(studyId);
                            DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED,
                                    DebugParamBuilder.build("studyId", studyId));
                            // showThankYouScreen is required. When it is true, thankYouScreenText
                            // is required too; a missing key throws JSONException, which is caught
                            // and hides the loader.
                            Boolean shouldShowThankyou = studyData
                                    .getBoolean("showThankYouScreen");
                            String thankYouText = "Thanks for your input!";
                            if (shouldShowThankyou) {
                                thankYouText = studyData.getString("thankYouScreenText");
                            }
                            List questions = QuestionParser
                                    .parse(studyData.getJSONArray("questions"));
                            // A study with no parsed questions is dropped: nothing is shown and
                            // the loader is hidden.
                            if (questions.size() == 0) {
                                hideTriggerLoader();
                                return;
                            }
                            final String thankYouTextFinal = thankYouText;
                            // hidePlotline is optional and defaults to false. delay is required
                            // and is handed to DelayedTask.
                            Boolean hidePlotline = false;
                            if (studyData.has("hidePlotline")) {
                                hidePlotline = studyData.getBoolean("hidePlotline");
                            }
                            final Boolean hidePlotlineFinal = hidePlotline;
                            int delay = studyData.getInt("delay");
                            // Labels are stored on the local StudyCampaign only when the study is
                            // known locally.
                            if (studyData.has("labels")) {
                                StudyCampaign studyCampaign = plotline.getStudyStore().studiesById.get(studyId);
                                if (studyCampaign != null) {
                                    studyCampaign.labels = studyData.getJSONObject("labels");
                                }
                            }
                            String url = "";
                            int width = 0;
                            // If image settings are absent or JSON null, url stays "" and width 0.
                            // Inside the object, missing url or width keys fall back to the same
                            // values.
                            if (studyData.has("thankYouImageSettings") &&
                                    !studyData.isNull("thankYouImageSettings")) {
                                JSONObject imageSettings = studyData
                                        .optJSONObject("thankYouImageSettings");
                                if (imageSettings != null) {
                                    url = imageSettings.optString("url", "");
                                    width = imageSettings.optInt("width", 0);
                                }
                            }
                            final String finalUrl = url;
                            final int finalWidth = width;

                            // Activity and studyShown are checked again when the delayed task
                            // runs, since they can change during the delay. A missing activity or
                            // an already shown study ends the task with a debug event.
                            TaskExecutor.execute(new DelayedTask(() -> {
                                Activity activity = resolveActivity(context);

                                if (activity == null || plotline.getStudyShown()) {
                                    DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING,
                                            DebugParamBuilder.build("studyId", studyId));
                                    return;
                                }

                                // The session count rises before the modal is built, so it is
                                // counted even if creation below throws.
                                plotline.incrementSessionCount();

                                try {
                                    TriggerLoader.getInstance().dismiss();
                                    StudyModal studyModal = StudyModal.create(activity, studyId, questions,
                                            shouldShowThankyou, thankYouTextFinal, hidePlotlineFinal,
                                            finalUrl, finalWidth);

                                    // studyShown is set only after StudyModal.create returns. If
                                    // create throws, the flag stays false. Preloading gets a
                                    // StudyDismissCallback holding the modal and study id.
                                    plotline.setStudyShown(true);
                                    AssetPreloader.preloadStudy(activity, questions, finalUrl,
                                            new StudyDismissCallback(studyModal, studyId));
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }, delay));
                            break;
                        case "FLOW":
                            final JSONObject flowData = data.getJSONObject("flowData");
                            final String flowId = flowData.getString("flowId");
                            EventUtils.validateId(flowId);

                            // journeyId stays null for front-end flows. It is set when flowData
                            // has a journeyId or when triggerSource, which defaults to "FE", is
                            // "BE"; a "BE" flow without the key gets "". In either case any stored
                            // flow with this id is removed before addFlowSteps.
                            String journeyId = null;
                            String triggerSource = flowData.optString("triggerSource", "FE");
                            if (flowData.has("journeyId") || triggerSource.equals("BE")) {
                                journeyId = flowData.optString("journeyId");
                                plotline.getFlowStore().removeFlow(flowId);
                            }

                            DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED,
                                    DebugParamBuilder.build("journeyId", journeyId, "flowId", flowId));

                            JSONArray flowSteps = flowData.getJSONArray("flowSteps");
                            plotline.getFlowStore().addFlowSteps(flowId, journeyId, flowSteps);
                            // Flows are triggered again with the same names and manual flag after
                            // the new steps are added.
                            plotline.getFlowStore().triggerFlows(context, eventNames, shouldLaunchManually);

                            // Labels default to an empty object. They are read and stored on the
                            // flow only when the flow exists in flowsById.
                            JSONObject labels = new JSONObject();
                            if (flowData.has("labels")) {
                                FlowItem f = plotline.getFlowStore().flowsById.get(flowId);
                                if (f != null) {
                                    labels = flowData.getJSONObject("labels");
                                    f.labels = labels;
                                }
                            }

                            // journeyId is added whenever it is not null, including the "" case
                            // from a "BE" trigger.
                            JSONObject assignedFlow = new JSONObject().put("flowId", flowId);
                            if (journeyId != null)
                                assignedFlow.put("journeyId", journeyId);

                            EventUtils.logInternalEvent("Plotline Target Group Assigned", assignedFlow, labels);
                            break;
                        case "JOURNEY":
                            // nextFlow must carry journeyId. The journey is marked entered, a
                            // target-group event is logged with the local journey's labels (null
                            // if it is unknown), and nextFlow is passed to addFlows as a
                            // one-element array.
                            JSONObject journeyData = data.getJSONObject("journeyData");
                            JSONObject nextFlow = journeyData.getJSONObject("nextFlow");
                            String currJourneyId = nextFlow.getString("journeyId");

                            DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, DebugParamBuilder
                                    .build("journeyId", currJourneyId));
                            plotline.getJourneyStore().markEntered(currJourneyId);

                            JourneyCampaign campaign = plotline
                                    .getJourneyStore()
                                    .journeysById
                                    .get(currJourneyId);

                            JSONObject journeyLabels = null;
                            if (campaign != null) {
                                journeyLabels = campaign.labels;
                            }

                            JSONObject assignedJourney = new JSONObject().put("journeyId", currJourneyId);
                            EventUtils.logInternalEvent("Plotline Target Group Assigned", assignedJourney, journeyLabels);

                            JSONArray nextFlows = new JSONArray();
                            nextFlows.put(nextFlow);

                            plotline.getFlowStore().addFlows(nextFlows);
                            break;
                        case "STORY":
                            // When event stories are disabled this branch does nothing, and the
                            // loader is not dismissed here.
                            if (!plotline.getShouldDisableEventStories()) {
                                JSONObject storyData = data.optJSONObject("storyData");
                                showEventStory(storyData, context);
                            }
                            break;
                        case "NONE":
                            // Journey flows among the filtered candidates are removed, and then
                            // the loader is hidden.
                            dismissEligibleFlows(eligibleList);
                            break;
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                    hideTriggerLoader();
                }
            });
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }

    /**
     * Each campaign id is looked up in the flow store. Ids with no flow, and flows with a null or
     * empty journeyId, are skipped, so only journey flows are removed. The loader is hidden even
     * if the loop throws.
     */
    public static void dismissEligibleFlows(List<Campaign> campaigns) {
        try {
            for (Campaign campaign : campaigns) {
                FlowItem flow = Plotline.getInstance().getFlowStore().getFlow(campaign.campaignId);

                if (flow == null) {
                    continue;
                }

                if (flow.journeyId == null || flow.journeyId.isEmpty()) {
                    continue;
                }

                Plotline.getInstance().getFlowStore().removeFlow(campaign.campaignId);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        hideTriggerLoader();
    }

    /**
     * When early dismiss is disabled, the loader is left for its later dismissal.
     */
    public static void hideTriggerLoader() {
        if (!Plotline.getInstance().getShouldDisableTriggerLoaderEarlyDismiss()) {
            TriggerLoader.getInstance().dismiss();
        }
    }

    /**
     * Shows the first story of the response on the main thread, dismissing the loader when it cannot be shown
     */
    public static void showEventStory(JSONObject storyData, Context context) {
        // All the work runs on the main looper. storyDialogPosted and didSetStudyShown record how
        // far it got, so the catch block undoes only what is needed.
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean storyDialogPosted = false;
            boolean didSetStudyShown = false;
            if (storyData == null) {
                TriggerLoader.getInstance().dismiss();
                return;
            }
            try {
                StoriesContent content = new StoriesContent(storyData);
                if (!content.hasStories) {
                    DebugHelper.log("Event story not shown: storiesData or storySettings missing");
                    TriggerLoader.getInstance().dismiss();
                    return;
                }
                // Only the first story is shown. It needs an id and at least one slide, or the
                // loader is dismissed and nothing shows.
                Story story = content.stories.get(0);
                if (story.id == null || story.slides == null || story.slides.isEmpty()) {
                    TriggerLoader.getInstance().dismiss();
                    return;
                }
                Activity activity = resolveActivity(context);
                // Stories need a FragmentActivity, so a plain Activity from resolveActivity is
                // rejected here, as is the case when a study is shown or Plotline is disabled.
                if (!(activity instanceof FragmentActivity) || !canShowStudy()) {
                    DebugHelper.log("Event story not shown: no activity or active campaign");
                    TriggerLoader.getInstance().dismiss();
                    return;
                }

                DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, DebugParamBuilder
                        .build("storyId", story.id));
                ArrayList<Story> stories = new ArrayList<>();
                stories.add(story);

                // The requested slideIndex, default 0, goes through getSlideIndex, and the URL of
                // the resulting slide decides whether preloading is needed.
                int slideIndex = story.getSlideIndex(storyData.optInt("slideIndex", 0));
                String url = story.getSlideUrl(slideIndex);

                Runnable onDismiss = () -> TriggerLoader.getInstance().dismiss();
                // studyShown is set before the dialog or preload starts, so showCampaigns rejects
                // other campaigns from this point on.
                Plotline.getInstance().setStudyShown(true);
                didSetStudyShown = true;

                // With no slide URL, the dialog is posted directly at story position 0 and the
                // chosen slide. onDismiss hides the loader and clearStudyShown resets the flag.
                if (url == null) {
                    storyDialogPosted = true;
                    StoriesAdapter.postStoryDialog(activity, stories, content.storySettings,
                            0, slideIndex, onDismiss, Track::clearStudyShown);
                    return;
                }

                ArrayList<String> urls = new ArrayList<>();
                urls.add(url);

                // Preloading uses the application context, while StoryPreloadCallback keeps the
                // activity for showing the dialog.
                Context appContext = activity.getApplicationContext();
                AssetPreloader.preloadStories(appContext, urls, new StoryPreloadCallback(activity,
                        stories, content, slideIndex, onDismiss, story));
            } catch (Exception e) {
                DebugHelper.logException(e);
                // If the dialog was not posted yet, the flag is reset if it was set and the loader
                // is dismissed. Once posted, cleanup is left to the callbacks passed to the
                // dialog.
                if (!storyDialogPosted) {
                    if (didSetStudyShown)
                        clearStudyShown();
                    TriggerLoader.getInstance().dismiss();
                }
            }
        });
    }

    /**
     * Returns true if Plotline is active and no study is being displayed
     */
    public static boolean canShowStudy() {
        // This needs both no study shown and Plotline not disabled.
        return !Plotline.getInstance().getStudyShown() && !Plotline.getInstance().getShouldDisablePlotline();
    }

    /**
     * When stories are disabled or a study is shown, the store is not queried and the result is an
     * empty list.
     */
    public static List<Campaign> getEventStoryCampaigns(StoryIndex storyStore, Set<String> events) {
        List<Campaign> result = new ArrayList<>();
        if (!Plotline.getInstance().getShouldDisableEventStories() && canShowStudy()) {
            result = storyStore.getStoriesForEvents(events);
        }
        return result;
    }

    /**
     * Returns true if an activity is available and Plotline is active
     */
    public static boolean isActivityUsable(Activity activity) {
        // A null, finishing or disabled case returns false. isDestroyed exists only from API 17,
        // so older devices skip that check and return true.
        if (activity == null || activity.isFinishing() ||
                       Plotline.getInstance().getShouldDisablePlotline()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    public static void clearStudyShown() {
        Plotline.getInstance().setStudyShown(false);
    }

    /**
     * Track an event with no properties.
     */
    public static void trackEventName(String event){
        // The null context makes resolveActivity fall back to the resumed activity.
        Track.trackEvent(event, null, null);
    }

    /**
     * Track an event with properties
     */
    public static void trackEventWithProperties(String event, JSONObject properties){
        Track.trackEvent(event, properties, null);
    }

    public static Activity findActivity(Context context) {
        // The loop unwraps ContextWrapper bases until it meets an Activity. An application context
        // ends at a base that is not a wrapper, so it returns null, as does a null context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Returns the activity of the context, or the resumed one, if it is started or resumed
     */
    public static Activity resolveActivity(Context context) {
        try {
            // With a null context, Plotline's resumed activity is used instead. A non-Fragment
            // Activity is returned without a lifecycle check. A FragmentActivity is returned only
            // when STARTED or RESUMED; INITIALIZED, CREATED or DESTROYED give null, and any
            // exception also gives null.
            Activity activity = context != null ? findActivity(context) :
                    findActivity(Plotline.getInstance().getResumedActivity());
            if (activity == null) {
                return null;
            }
            if (!(activity instanceof FragmentActivity)) {
                return activity;
            }
            Lifecycle.State lifecycle = ((FragmentActivity) activity)
                    .getLifecycle()
                    .getCurrentState();
            if (lifecycle == Lifecycle.State.RESUMED) {
                return activity;
            }
            if (lifecycle != Lifecycle.State.STARTED) {
                return null;
            }
            return activity;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Resetting a study only clears the studyShown flag; it does not dismiss anything on screen.
     */
    public static void resetStudy() {
        clearStudyShown();
    }
}
