/*
 * Keeps flows by id and under each trigger event, the step lists received per flow, and the state
 * of the flow being shown. triggerFlows, on the main thread, picks a flow to show or to look for
 * on screen. showFlow claims the steps, showStep draws one step into a dialog tied to the
 * activity, and dismissing that dialog calls endFlow, which clears the flow state. Anchored flows
 * go to startElementSearch, which polls the view tree with findElement and passes a found flow to
 * the eligibility check.
 */
package so.plotline.insights.Models;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.TextRenderer;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.InsightsManager;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.Track;

/**
 * Flows by id and by trigger event, the steps the server handed in for them, and the flow on
 * screen, shown one step at a time in a plain dialog.
 */
public class FlowStore {
    public Map<String, FlowItem> flowsById = new ConcurrentHashMap<>();
    /**
     * Removing a flow takes its id out of these sets but leaves empty sets in place.
     */
    public Map<String, Set<String>> flowIdsByEvent = new ConcurrentHashMap<>();
    /**
     * An entry whose flow is not in flowsById is shown at once by triggerFlows.
     */
    public Map<String, List<FlowStep>> stepsByFlowId = new ConcurrentHashMap<>();
    public volatile String currentFlowId;

    public List<FlowStep> currentSteps;
    public int currentStepPosition;
    public Dialog flowDialog;
    private TextView stepTitle;
    private Button stepButton;

    public FlowItem getFlow(String flowId) {
        return flowId == null ? null : flowsById.get(flowId);
    }

    public void removeFlow(String flowId) {
        // Only the definition and its event links go; steps still in stepsByFlowId stay and would
        // be shown as handed-in steps.
        if (flowsById.remove(flowId) == null) return;
        for (Set<String> ids : flowIdsByEvent.values()) {
            ids.remove(flowId);
        }
    }

    public void addFlows(JSONArray flows) {
        Campaign.load(flows, FlowItem::new, flowsById, flowIdsByEvent);
    }

    public void addFlowSteps(String flowId, String journeyId, JSONArray steps) throws JSONException {
        List<FlowStep> parsed = new ArrayList<>();
        // getJSONObject throws on a non-object entry, so nothing is stored for that call.
        for (int i = 0; i < steps.length(); i++) {
            parsed.add(new FlowStep(steps.getJSONObject(i)));
        }
        DebugHelper.log("Steps added for flow " + flowId + (journeyId != null ? " of journey " + journeyId : ""));
        stepsByFlowId.put(flowId, parsed);
    }

    /**
     * Runs on the main thread. While no campaign is showing, shows the first flow whose steps
     * the server just handed in (steps added, flow no longer stored), else the first stored flow
     * with steps whose trigger events match (any, when manual). Failing both, a matching flow
     * anchored to a screen element and without steps starts the element search.
     */
    public void triggerFlows(Context context, Set<String> eventNames, boolean manual) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (!Track.canShowStudy()) return;
                FlowItem anchored = null;
                for (String flowId : stepsByFlowId.keySet()) {
                    if (!flowsById.containsKey(flowId)) {
                        showFlow(context, flowId);
                        return;
                    }
                }
                for (FlowItem flow : flowsById.values()) {
                    // Example: triggers [a, b] with events {b} pass, with events {c} are skipped
                    // unless manual.
                    if (!manual && Collections.disjoint(flow.triggerEvents, eventNames)) continue;
                    if (stepsByFlowId.containsKey(flow.campaignId)) {
                        showFlow(context, flow.campaignId);
                        return;
                    }
                    // Only the first such flow in the map's iteration order is kept for the
                    // search.
                    if (anchored == null && (!flow.clientElementId.isEmpty()
                            || ClientElementSelector.isValid(flow.clientElementSelector))) {
                        anchored = flow;
                    }
                }
                if (anchored != null) {
                    startElementSearch(context, anchored, eventNames);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Steps are used up unless the flow repeats; without a usable activity they stay for later.
     */
    public void showFlow(Context context, String flowId) {
        Activity activity = Track.resolveActivity(context);
        if (activity == null) return;
        FlowItem flow = flowsById.get(flowId);
        // A repeating flow's list stays stored and is reused on each trigger; a flow missing from
        // flowsById counts as non-repeating.
        List<FlowStep> steps = flow != null && flow.repeatTrigger
                ? stepsByFlowId.get(flowId) : stepsByFlowId.remove(flowId);
        // For a non-repeating flow an empty list is already removed here, so it is dropped without
        // showing.
        if (steps == null || steps.isEmpty()) return;
        Plotline plotline = Plotline.getInstance();
        // These run before any dialog exists; endFlow later calls Track.clearStudyShown.
        plotline.setStudyShown(true);
        plotline.incrementSessionCount();
        currentFlowId = flowId;
        currentSteps = steps;
        showStep(activity, 0);
    }

    /**
     * Shows the step at the position, in a new dialog when the activity is not the current
     * dialog's owner.
     */
    public void showStep(Activity activity, int position) {
        if (flowDialog == null || flowDialog.getOwnerActivity() != activity) {
            if (flowDialog != null) {
                // Detaching the listener keeps the old dialog's dismissal from running endFlow and
                // clearing the flow being moved to the new activity.
                flowDialog.setOnDismissListener(null);
                flowDialog.dismiss();
            }
            flowDialog = createDialog(activity);
        }
        currentStepPosition = position;
        // Positions stay in range: showFlow starts at 0 on a non-empty list and the button
        // advances only before the last step.
        FlowStep step = currentSteps.get(position);
        InsightsManager.getInstance().currentFlowStep = step;
        TextRenderer.render(activity, step.layout, null, stepTitle, step.title, false, true);
        // With 3 steps, positions 0 and 1 show the next label and position 2 the done label.
        boolean last = position == currentSteps.size() - 1;
        stepButton.setText(last ? R.string.plotline_flow_done : R.string.plotline_flow_next);
        // The listener captures this step's position and last flag, so each step installs its own.
        stepButton.setOnClickListener(v -> {
            if (last) {
                flowDialog.dismiss();
            } else {
                showStep(activity, position + 1);
            }
        });
        flowDialog.show();
    }

    private Dialog createDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setOwnerActivity(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) DimensionUtils.dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);
        stepTitle = new TextView(activity);
        stepButton = new Button(activity);
        layout.addView(stepTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(stepButton);
        dialog.setContentView(layout);
        // Every dismissal, by the done button or otherwise, ends the flow.
        dialog.setOnDismissListener(d -> endFlow());
        return dialog;
    }

    public void endFlow() {
        // The dialog reference is dropped, not dismissed; from the dismiss listener it is already
        // closing.
        currentFlowId = null;
        currentSteps = null;
        flowDialog = null;
        InsightsManager.getInstance().currentFlowStep = null;
        Track.clearStudyShown();
    }

    /**
     * Looks for the flow's element on the activity a few times; once it is on screen, the flow
     * goes through the eligibility check. Cancelling the search interrupts it.
     */
    public void startElementSearch(Context context, FlowItem flow, Set<String> eventNames) {
        Activity activity = Track.resolveActivity(context);
        if (activity == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        // Shared by the background loop and the posted checks: once one check succeeds, the loop
        // stops and later checks return early.
        AtomicBoolean found = new AtomicBoolean(false);
        Plotline.getInstance().setElementSearchTask(TaskExecutor.submit(() -> {
            try {
                // Up to 10 checks 200 ms apart, about 2 seconds; each check is posted to the main
                // thread, where views can be read.
                for (int attempt = 0; attempt < 10 && !found.get(); attempt++) {
                    handler.post(() -> {
                        if (found.get() || findElement(activity.getWindow().getDecorView(), flow) == null) return;
                        found.set(true);
                        List<Campaign> campaigns = new ArrayList<>();
                        campaigns.add(flow);
                        // eventNames must hold at least one name, as its first, in iteration
                        // order, is passed as the triggering event.
                        Track.checkEligibility(campaigns, eventNames.iterator().next(), eventNames, null, activity);
                    });
                    Thread.sleep(200);
                }
            } catch (InterruptedException ignored) {
            }
        }));
    }

    public static View findElement(View view, FlowItem flow) {
        // An element id is looked up as a view tag over the subtree, and the text selector is then
        // not used.
        if (!flow.clientElementId.isEmpty()) {
            return view.findViewWithTag(flow.clientElementId);
        }
        // With no id, the caller must supply a valid selector; text must match exactly, case
        // included, against any CharSequence the view shows.
        if (view instanceof TextView && flow.clientElementSelector.text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View match = findElement(group.getChildAt(i), flow);
                if (match != null) return match;
            }
        }
        return null;
    }
}
