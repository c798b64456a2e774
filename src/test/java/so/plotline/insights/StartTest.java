/*
 * Checks what starting the SDK loads from StubServer's config and how feature flags read from it.
 * The first test tracks an event before the start, to check that it is registered afterwards. The
 * second compares the flag values with what the config route serves for the same user.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Models.FeatureFlagStore;

/**
 * The start and the feature flags, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void initLoadsTheConfigAndReplaysEventsTrackedBefore() throws Exception {
        // Tracked before startSdk, while the SDK is not yet running.
        Track.trackEventName("opened_before_init");
        StubServer.startSdk("user-start");

        Plotline plotline = Plotline.getInstance();
        assertTrue(plotline.getStudyStore().studiesById.containsKey("study-feedback"));
        assertTrue(plotline.getFlowStore().flowsById.containsKey("flow-tour"));
        assertTrue(plotline.getJourneyStore().journeysById.containsKey("journey-onboard"));
        assertEquals("widget-stories", plotline.getWidgetsData().get(0).widget.campaignId);
        // The metric events type comes from the config as SELECTED.
        assertEquals("SELECTED", plotline.getMetricEventsType());

        StubServer.await(() -> {
            try {
                return StubServer.state().getJSONArray("registeredEvents").toString().contains("opened_before_init");
            } catch (Exception e) {
                return false;
            }
        });
        // The first config request carries the started user's id.
        assertEquals("user-start", StubServer.state().getJSONArray("configRequests").getString(0));
    }

    @Test
    public void featureFlagsFollowTheUsersTargetGroup() throws Exception {
        StubServer.startSdk("user-flags");

        // new_checkout is on, has a JSON payload string and has no variant.
        assertTrue(FeatureFlagStore.isFeatureFlagEnabled("new_checkout"));
        assertEquals("{\"color\":\"green\"}", FeatureFlagStore.getPayload("new_checkout"));
        assertNull(FeatureFlagStore.getVariant("new_checkout"));

        // pricing_test's variant may be control or discount, so it is read from the served config
        // rather than fixed in the test.
        JSONArray served = StubServer.request("GET", "/config?userId=user-flags", null).getJSONArray("featureFlags");
        String variant = null;
        for (int i = 0; i < served.length(); i++) {
            JSONObject flag = served.getJSONObject(i);
            if (flag.getString("key").equals("pricing_test")) variant = flag.getString("variantId");
        }
        assertTrue(variant.equals("control") || variant.equals("discount"));
        assertEquals(variant, FeatureFlagStore.getVariant("pricing_test"));

        // dark_launch is off with no payload, and an unknown key reads as off.
        assertFalse(FeatureFlagStore.isFeatureFlagEnabled("dark_launch"));
        assertNull(FeatureFlagStore.getPayload("dark_launch"));
        assertFalse(FeatureFlagStore.isFeatureFlagEnabled("unknown_flag"));
    }
}
