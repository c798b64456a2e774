/*
 * Writes the SDK's logs to Logcat under one tag, with the level chosen by kind. Messages go out as
 * debug, handled exceptions as warnings and errors as errors. Debug events go out as info lines of
 * code name plus parameter map.
 */
package so.plotline.insights.Helpers;

import android.util.Log;

import java.util.Map;

public class DebugHelper {
    public static final String TAG = "InsightsSDK";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Exception e) {
        Log.w(TAG, "Exception: " + e, e);
    }

    public static void logError(Exception e) {
        Log.e(TAG, "Error: " + e, e);
    }

    public static void sendDebugEvent(DebugCode code, Map<String, String> params) {
        Log.i(TAG, code.name() + " " + params);
    }
}
