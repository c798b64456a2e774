/*
 * Sends the SDK's requests to the server at baseUrl and hands the replies to a ResponseCallback.
 * Each public call builds a JSON body, which body stamps with a user id, and passes it to request.
 * request queues the HTTP exchange on TaskExecutor, so requests go out one at a time in the order
 * they were made. An error while building a body is only logged: no request is made and the
 * callback never hears back. An error during the exchange itself reaches onFailure.
 */
package so.plotline.insights.Network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * The SDK's server calls: JSON over HTTP on the SDK's background thread.
 */
public class ApiClient {
    /**
     * Where the server is; the host may point it elsewhere before init.
     */
    public static String baseUrl = "https://api.sdk.example";
    /**
     * Applied separately to connecting and to each read, in milliseconds.
     */
    public static final int TIMEOUT_MS = 10000;

    public static void fetchConfig(ResponseCallback callback) {
        try {
            // If encoding throws, the catch below logs it and no request goes out, so the callback
            // is never called.
            String userId = URLEncoder.encode(Plotline.getInstance().userId, "UTF-8");
            request("GET", "/config?userId=" + userId, null, callback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Makes a new event and its property keys known to the server, for the given user or, when
     * null, the current one.
     */
    public static void registerEvent(String event, List<String> propertyKeys, String userId, ResponseCallback callback) {
        // The event is added to the local set before the request, so it counts as known even if
        // the post fails.
        Plotline.getInstance().addEvent(event);
        try {
            // A null userId falls back to the current user inside body.
            JSONObject body = body(userId).put("event", event).put("properties", new JSONArray(propertyKeys));
            request("POST", "/events/register", body, callback);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public static void postMetrics(JSONArray metrics, ResponseCallback callback) {
        try {
            request("POST", "/metrics", body(null).put("metrics", metrics), callback);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Asks the server which of the candidates, in the order given, to show for the event.
     */
    public static void fetchCampaigns(List<Campaign> campaigns, String event, JSONObject properties,
                                      ResponseCallback callback) {
        try {
            JSONArray candidates = new JSONArray();
            for (Campaign campaign : campaigns) {
                // Only the id and type of each candidate are sent, in list order.
                candidates.put(new JSONObject().put("campaignId", campaign.campaignId)
                        .put("campaignType", campaign.campaignType));
            }
            JSONObject body = body(null).put("event", event).put("campaigns", candidates);
            // Null properties leave the key out of the body rather than sending it empty.
            if (properties != null) {
                body.put("properties", properties);
            }
            request("POST", "/campaigns", body, callback);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    private static JSONObject body(String userId) throws JSONException {
        // An explicit id wins over Plotline's userId; when both are null, org.json's put removes
        // the key, so the body has no userId at all.
        return new JSONObject().put("userId", userId != null ? userId : Plotline.getInstance().userId);
    }

    /**
     * A reply that is not 2xx JSON, or no reply, calls onFailure; a null callback ignores the
     * reply.
     */
    public static void request(String method, String path, JSONObject body, ResponseCallback callback) {
        // The key is read now, on the caller's thread, so a queued request keeps the key from the
        // moment it was made; baseUrl, by contrast, is read when the task runs.
        String apiKey = Plotline.getInstance().apiKey;
        TaskExecutor.execute(() -> {
            JSONObject response;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("apiKey", apiKey);
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        // The body goes out as UTF-8 bytes, and the stream is closed before the
                        // status is asked for.
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // Any status outside 200 to 299, such as 304 or 404, is thrown so that the catch
                // turns it into onFailure.
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException("HTTP " + status + " for " + path);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // The loop gathers bytes in 8 KB chunks until read signals the end of the
                    // stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // A reply that is empty or not a JSON object throws here and also ends in
                    // onFailure.
                    response = new JSONObject(bytes.toString("UTF-8"));
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
                if (callback != null) callback.onFailure();
                // Returning here keeps onResponse from running after a failure, so each request
                // reaches at most one of the two.
                return;
            }
            // Both callbacks run on the background thread, not on the main thread.
            if (callback != null) callback.onResponse(response);
        });
    }
}
