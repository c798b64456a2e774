/*
 * Test helper that runs a local Python server as a child process, points the SDK's ApiClient at
 * it, and pumps Robolectric's main looper until asynchronous SDK work settles. start must run
 * before request, state or Plotline.init, because baseUrl comes from the server's first line of
 * output. screen and clickButtons walk a view tree depth-first so tests can check rendered text
 * and press buttons.
 */
package so.plotline.insights;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.Network.ApiClient;

/**
 * Runs the stand-in server (stubs/server.py) on a free port and starts the SDK against it, as
 * the example app does.
 */
public class StubServer {
    public static Process process;
    public static String baseUrl;

    public static void start() throws Exception {
        // The argument 0 asks the server for a free port, so the actual URL is only known from
        // what it prints.
        process = new ProcessBuilder("python3", "stubs/server.py", "0").start();
        // Blocks until the server prints its first line; a null line or one without "http" makes
        // the next line throw.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // Keeps everything from the first "http" onward, so any prefix the server prints before
        // the URL is dropped.
        baseUrl = line.substring(line.indexOf("http"));
        ApiClient.baseUrl = baseUrl;
    }

    public static void stop() {
        // Tolerates stop being called when start never ran.
        if (process != null) process.destroy();
    }

    /**
     * Starts the stand-in server, then the SDK for the user, and waits until its config is in.
     */
    public static void startSdk(String userId) throws Exception {
        start();
        InsightsManager.getInstance().activeStudy = null; // left by an earlier test's screen
        InsightsManager.getInstance().currentFlowStep = null;
        Plotline.init(RuntimeEnvironment.getApplication(), "test-key", userId);
        await(() -> Plotline.getInstance().getInitialized());
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 passes of 25 ms give the ten-second limit; each pass idles the looper so posted
        // callbacks run, then sleeps so background threads can progress.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle and recheck, so the assertion reflects state after all queued main-thread
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    public static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("apiKey", "test-key");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            // Only the first response line is read, and it must be a JSON object holding a "data"
            // object.
            return new JSONObject(in.readLine()).getJSONObject("data");
        }
    }

    public static JSONObject state() throws Exception {
        return request("GET", "/admin/state", null);
    }

    /**
     * The visible texts under the view, a line each; buttons in brackets.
     */
    public static String screen(View view) {
        // Returning early also hides every child of a non-visible view.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder screen = new StringBuilder();
        // Button extends TextView, so it is tested first; otherwise buttons would print without
        // brackets.
        if (view instanceof Button) {
            screen.append("\n[").append(((Button) view).getText()).append("]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("\n").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            screen.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return screen.toString();
    }

    public static void clickButtons(View view) {
        // Unlike screen, this ignores visibility and clicks a parent before its children.
        if (view instanceof Button) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clickButtons(((ViewGroup) view).getChildAt(i));
        }
    }
}
