/*
 * Drives the example app under Robolectric against a local StubServer and prints the view tree at
 * five steps. The server starts before the activity, and its URL goes into a system property that
 * ExampleApplication reads on start, so the SDK talks to it. Each step triggers a UI action, then
 * waits with StubServer.await until the expected state holds. The states are: the SDK initialised
 * with a filled stories row, a flow dialog showing, the flow closed, a different story viewer
 * dialog showing, and the viewer dismissed.
 */
package so.plotline.insights.example;

import android.app.Dialog;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.Plotline;
import so.plotline.insights.StubServer;

/**
 * Runs the example app under Robolectric as its host, against the stand-in server, and prints
 * what is on screen step by step. Started by `mvn -B -Pexample test`; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
        // Read by ExampleApplication when it starts; without it the SDK keeps the client's default
        // base URL.
        System.setProperty("insights.baseUrl", StubServer.baseUrl);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        StubServer.await(() -> Plotline.getInstance().getInitialized() && activity.storiesRow != null
                && activity.storiesRow.getChildCount() > 0);
        print("1. The screen once the SDK has started", activity.getWindow().getDecorView());

        activity.tourButton.performClick();
        StubServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog flow = ShadowDialog.getLatestDialog();
        print("2. A tap on \"Start the tour\" opens a flow", flow.getWindow().getDecorView());
        // The first round of clicks moves the flow on, and the second closes it, as the await
        // after it checks.
        StubServer.clickButtons(flow.getWindow().getDecorView());
        print("3. Next", flow.getWindow().getDecorView());
        StubServer.clickButtons(flow.getWindow().getDecorView());
        StubServer.await(() -> !flow.isShowing());

        activity.storiesRow.getChildAt(0).performClick();
        StubServer.await(() -> ShadowDialog.getLatestDialog() != flow && ShadowDialog.getLatestDialog().isShowing());
        Dialog viewer = ShadowDialog.getLatestDialog();
        print("4. Done closes the flow; a tap on the first story opens the story viewer", viewer.getWindow().getDecorView());
        viewer.dismiss();
        StubServer.await(() -> true);
        print("5. The viewer closed", activity.getWindow().getDecorView());
    }

    private static void print(String step, View root) {
        // Indents every line after the first by four spaces under its step heading.
        System.out.println(step + ":" + StubServer.screen(root).replace("\n", "\n    "));
    }
}
