package so.plotline.insights.example;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
        clickButton(flow.getWindow().getDecorView());
        print("3. Next", flow.getWindow().getDecorView());
        clickButton(flow.getWindow().getDecorView());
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
        StringBuilder screen = new StringBuilder();
        describe(root, screen);
        System.out.println(step + ":" + screen);
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            screen.append("\n    [").append(((Button) view).getText()).append("]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("\n    ").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), screen);
        }
    }

    private static void clickButton(View view) {
        if (view instanceof Button) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clickButton(((ViewGroup) view).getChildAt(i));
        }
    }
}
