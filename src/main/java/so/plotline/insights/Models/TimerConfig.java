/*
 * Holds countdown timer settings, defaulting to an auto-starting relative timer with zero duration
 * that ticks every 1000 ms and is formatted as mm:ss.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class TimerConfig {
    public static String RELATIVE_TIME = "RELATIVE_TIME";
    public static String FIXED_TIME = "FIXED_TIME";
    public long duration = 0;
    public int updateInterval = 1000;
    public boolean autoStart = true;
    public String format = "mm:ss";
    public String timerType = RELATIVE_TIME; // RELATIVE_TIME or FIXED_TIME

    public TimerConfig() {
    }

    /**
     * Every key is optional and falls back to its field's initial value; values are taken without
     * range checks, so a negative duration is kept.
     */
    public TimerConfig(JSONObject config) {
        duration = config.optLong("duration", 0);
        updateInterval = config.optInt("updateInterval", 1000);
        autoStart = config.optBoolean("autoStart", true);
        format = config.optString("format", "mm:ss");
        timerType = config.optString("timerType", RELATIVE_TIME);
    }
}
