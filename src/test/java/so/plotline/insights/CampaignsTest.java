/*
 * Tracks events against the SDK started for user-campaigns and checks which study, flow, journey
 * or story appears, and what StubServer records in its campaignRequests, metrics and
 * registeredEvents arrays. setUp starts the SDK before it builds the host activity, and tearDown
 * stops StubServer. Campaign work runs off the test thread, so the helpers wait instead of
 * asserting at once. awaitDialog and awaitOnServer poll until a dialog shows or a recorded array
 * contains some text, and settle blocks on the SDK's task executor before the tests read counts or
 * nulls.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.Database.EventLogTask;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Tracked events and the campaigns they bring up, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {

    /**
     * Host screen for dialogs; the anchored-flow test also replaces its content view.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.startSdk("user-campaigns");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private static Dialog awaitDialog() throws Exception {
        // Both checks are needed because the latest dialog can still be one that was already
        // dismissed.
        StubServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String screen(Dialog dialog) {
        // Renders the dialog's whole window to text, which the tests then match by substring.
        return StubServer.screen(dialog.getWindow().getDecorView());
    }

    private static void awaitOnServer(String key, String text) throws Exception {
        StubServer.await(() -> {
            try {
                // A missing key makes getJSONArray throw, and the catch turns that into "not yet",
                // so the poll keeps waiting instead of failing.
                return StubServer.state().getJSONArray(key).toString().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Waits until the SDK's background thread has handled what was queued before.
     */
    private static void settle() throws Exception {
        // Blocking on an empty task's future returns only once that task has run on the SDK's
        // executor, after the work submitted ahead of it.
        TaskExecutor.submit(() -> { }).get();
        StubServer.await(() -> true);
    }

    @Test
    public void studyShowsItsQuestionsAndSendsTheAnswers() throws Exception {
        Track.trackEventName("purchase");
        Track.trackEventName("checkout");
        // activeStudy is checked for null first because isShowing is then called on it.
        StubServer.await(() -> InsightsManager.getInstance().activeStudy != null
                && InsightsManager.getInstance().activeStudy.isShowing());
        StudyModal study = InsightsManager.getInstance().activeStudy;
        assertEquals("How was checkout?", study.questionText.getText().toString());

        ((Button) study.answers.getChildAt(0)).performClick();
        // Clicking the first answer moves the same modal on to the next question instead of
        // closing it.
        assertEquals("Anything to add?", study.questionText.getText().toString());
        // The answer is awaited only after an explicit flush of the batch uploader.
        Plotline.getInstance().getEventsBatchUploader().flush();
        // The first answer's text, Great, must appear as a response in the recorded metrics.
        awaitOnServer("metrics", "\"response\":\"Great\"");
    }

    @Test
    public void flowShowsOneStepAtATime() throws Exception {
        Track.trackEventName("start_tour");
        Dialog flow = awaitDialog();
        assertTrue(screen(flow).contains("Welcome to the tour"));
        // Each click pass moves the flow one step on. Here it goes from the welcome step to the
        // last step, whose only button is Done.
        StubServer.clickButtons(flow.getWindow().getDecorView());
        assertTrue(screen(flow).contains("That's all\n[Done]"));
        StubServer.clickButtons(flow.getWindow().getDecorView());
        StubServer.await(() -> !flow.isShowing());
        // The shown flag is false again once the flow has closed.
        assertFalse(Plotline.getInstance().getStudyShown());
        // Labels from the config stay on the stored flow as a JSONObject.
        assertEquals("growth", Plotline.getInstance().getFlowStore().flowsById.get("flow-tour").labels.getString("team"));

        Plotline.getInstance().getEventsBatchUploader().flush();
        // The awaited metric carries flowId flow-holdout, which is a different flow from the one
        // shown.
        awaitOnServer("metrics", "\"flowId\":\"flow-holdout\"");
    }

    @Test
    public void journeyAddsItsNextFlowWhichItsOwnEventShows() throws Exception {
        Track.trackEventName("signup");
        // Tracking signup adds the journey's first flow to the flow store.
        StubServer.await(() -> Plotline.getInstance().getFlowStore().flowsById.containsKey("flow-onboard-1"));
        // Once the journey has been entered, it is no longer indexed under signup.
        assertFalse(Plotline.getInstance().getJourneyStore().journeyIdsByEvent.get("signup").contains("journey-onboard"));

        // The added flow has its own trigger event, profile_open, and that event is what shows it.
        Track.trackEventName("profile_open");
        assertTrue(screen(awaitDialog()).contains("Complete your profile"));
        Plotline.getInstance().getEventsBatchUploader().flush();
        awaitOnServer("metrics", "\"journeyId\":\"journey-holdout\"");
    }

    @Test
    public void noneDropsJourneyFlowsAmongTheCandidates() throws Exception {
        // A journey flow is injected straight into the flow store. Its clientElementId is the
        // string 'null', which the models turn into an empty id.
        Plotline.getInstance().getFlowStore().addFlows(new JSONArray("[{'flowId':'flow-gone','journeyId':'j-gone',"
                + "'triggerEvents':['ghost'],'flowType':'MODAL','clientElementId':'null','userFilters':[]}]"));
        Track.trackEventName("ghost");
        // Waiting for the removal proves the ghost event was handled before the test checks that
        // no dialog appeared.
        StubServer.await(() -> !Plotline.getInstance().getFlowStore().flowsById.containsKey("flow-gone"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sessionLimitLeavesOnlyExemptCampaigns() throws Exception {
        // Two tours shown and closed reach the session limit. Each tour needs two click passes,
        // one for each of its steps.
        for (int i = 0; i < 2; i++) {
            Track.trackEventName("start_tour");
            Dialog flow = awaitDialog();
            StubServer.clickButtons(flow.getWindow().getDecorView());
            StubServer.clickButtons(flow.getWindow().getDecorView());
            StubServer.await(() -> !flow.isShowing());
        }
        Track.trackEventName("start_tour");
        Track.trackEventName("purchase");
        Track.trackEventName("checkout");
        StubServer.await(() -> InsightsManager.getInstance().activeStudy != null);
        JSONArray requests = StubServer.state().getJSONArray("campaignRequests");
        // Only three requests are recorded: the two tours and then study-feedback. So the third
        // start_tour asked for nothing, while the study still went through.
        assertEquals(3, requests.length());
        assertTrue(requests.getJSONObject(2).toString().contains("study-feedback"));
    }

    @Test
    public void flowAnchoredToAnElementStartsOnceTheElementIsFound() throws Exception {
        Button cart = new Button(activity);
        // The flow waits for a view tagged cart_button. It shows only once that view is in the
        // content.
        cart.setTag("cart_button");
        activity.setContentView(cart);
        Track.trackEventName("open_cart");
        assertTrue(screen(awaitDialog()).contains("Your cart is here"));
    }

    @Test
    public void studyWithAnInvalidIdOrNoValidQuestionsShowsNothing() throws Exception {
        // Both studies must be rejected: neither may become the active study or set the shown
        // flag.
        Track.trackEventName("bad_id_study");
        Track.trackEventName("broken_study");
        // The request for study-broken shows that the second event was reached. settle then lets
        // the rejection finish before the null checks run.
        awaitOnServer("campaignRequests", "study-broken");
        settle();
        assertNull(InsightsManager.getInstance().activeStudy);
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void metricsGoOutByTheirRouteAndCompositeEventsAreCounted() throws Exception {
        // Registers a widget through StubServer's admin route. The SDK is expected to end up
        // holding two widgets.
        StubServer.request("POST", "/admin/widgets", new JSONObject("{'widgets':[{'widgetId':'w-promo',"
                + "'clientElementId':'promo','widgetType':'STORIES','content':{}}]}"));
        Track.trackEventWithProperties("add_to_cart", new JSONObject().put("size", "large").put("sku", "a1"));
        Track.trackEventWithProperties("add_to_cart", new JSONObject().put("size", "small"));
        Track.trackEventName("purchase");
        // purchase reaches metrics without a flush, while add_to_cart appears only after the flush
        // below, so the two events go out by different routes.
        awaitOnServer("metrics", "\"eventName\":\"purchase\"");
        StubServer.await(() -> Plotline.getInstance().getWidgetsData().size() == 2);
        assertFalse(StubServer.state().getJSONArray("metrics").toString().contains("add_to_cart"));
        // The registered event lists only property keys: size and sku, the keys seen across both
        // calls, without their values.
        awaitOnServer("registeredEvents", "{\"userId\":\"user-campaigns\",\"event\":\"add_to_cart\",\"properties\":[\"size\",\"sku\"]}");

        Plotline.getInstance().getEventsBatchUploader().flush();
        awaitOnServer("metrics", "\"eventName\":\"add_to_cart\"");
        // big_cart is never sent as a metric, yet it is logged locally once; add_to_cart is logged
        // twice.
        assertFalse(StubServer.state().getJSONArray("metrics").toString().contains("big_cart"));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1, EventLogTask.getEventCount(context, "big_cart"));
        assertEquals(2, EventLogTask.getEventCount(context, "add_to_cart"));
    }

    private static boolean eligible(String filter) throws Exception {
        // The campaign's userFilters hold only the given filter, so its eligibility reflects that
        // one filter. org.json accepts the single quotes.
        return new Campaign(new JSONObject("{'userFilters':[" + filter + "]}")).isEligible(RuntimeEnvironment.getApplication());
    }

    @Test
    public void userFiltersReadAttributesAndEventCounts() throws Exception {
        Plotline.setAttributes(new JSONObject().put("plan", "pro").put("age", "30"));
        assertTrue(eligible("{'type':'ATTRIBUTE','key':'plan','operator':'EQUALS','value':'pro'}"));
        assertFalse(eligible("{'type':'ATTRIBUTE','key':'plan','operator':'NOT_EQUALS','value':'pro'}"));
        // Attributes are stored as strings; "30" GREATER_THAN "18" passes, so the values are
        // compared as numbers.
        assertTrue(eligible("{'type':'ATTRIBUTE','key':'age','operator':'GREATER_THAN','value':'18'}"));
        assertFalse(eligible("{'type':'ATTRIBUTE','key':'age','operator':'LESS_THAN','value':'18'}"));
        // GREATER_THAN on the non-numeric "pro" yields false rather than an error.
        assertFalse(eligible("{'type':'ATTRIBUTE','key':'plan','operator':'GREATER_THAN','value':'1'}"));
        // An unset attribute passes NOT_EQUALS and fails EQUALS.
        assertTrue(eligible("{'type':'ATTRIBUTE','key':'city','operator':'NOT_EQUALS','value':'Oslo'}"));
        assertFalse(eligible("{'type':'ATTRIBUTE','key':'city','operator':'EQUALS','value':'Oslo'}"));
        // No purchase has been tracked yet, so its count of 0 is not greater than 0.
        assertFalse(eligible("{'type':'EVENT','key':'purchase','operator':'GREATER_THAN','value':'0'}"));
        // A campaign with no userFilters key at all is eligible.
        assertTrue(new Campaign(new JSONObject()).isEligible(RuntimeEnvironment.getApplication()));

        Track.trackEventName("purchase");
        // settle lets the purchase count be written before the filter reads it; the count then
        // EQUALS 1.
        settle();
        assertTrue(eligible("{'type':'EVENT','key':'purchase','operator':'EQUALS','value':'1'}"));
    }
}
