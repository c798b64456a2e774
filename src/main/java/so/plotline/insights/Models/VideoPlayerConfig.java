/*
 * Holds video player settings parsed from JSON: playback, control icon URLs, picture-in-picture
 * sizing, margins, position and buffering. Static helpers pick a layout's video URL and test for
 * an HLS playlist. The no-argument constructor keeps every field at its initial value, which
 * leaves margin null.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerConfig {
    public String hlsUrl = "";
    // Playback settings
    public Boolean autoplay = true;
    public Boolean repeat = true;
    // Button URLs
    public String playButtonUrl = "";
    public String pauseButtonUrl = "";
    public String muteUrl = "";
    public String unmuteUrl = "";
    // Audio settings
    public Boolean defaultMute = false;
    public Boolean showMuteButton = true;
    public Boolean isBackground = false;
    public String minimizeUrl = "";
    public String expandUrl = "";
    public String closeButtonUrl = "";
    /**
     * pipWidth, the icon sizes, loaderSize and margin are stored as plain numbers, with no unit
     * conversion here.
     */
    public int pipWidth = 200;
    public int minPipIconSize = 36;
    public int maxPipIconSize = 40;
    public int pipIconMargin = 10;
    public int loaderSize = 80;
    public Boolean pipFullScreenEdgeToEdge = true;
    public Boolean isEnabled = true;
    public int startOffsetMs = 0;
    public int endOffsetMs = 0;
    public String loadingLottie = "https://cdn.sdk.example/media/loading.lottie";
    public float[] margin;
    public String position = "END";
    public int minBufferMs = 2000;
    public int maxBufferMs = 6000;
    public int bufferForPlaybackMs = 500;
    public int bufferForPlaybackAfterRebufferMs = 1000;

    public VideoPlayerConfig() {
    }

    public VideoPlayerConfig(JSONObject videoPlayerConfig) {
        try {
            // autoplay, repeat, playButtonUrl, pauseButtonUrl and defaultMute are required and
            // read with get. The first missing one silently ends parsing and leaves all later
            // fields at their initial values, including margin as null.
            autoplay = videoPlayerConfig.getBoolean("autoplay");
            repeat = videoPlayerConfig.getBoolean("repeat");
            playButtonUrl = videoPlayerConfig.getString("playButtonUrl");
            pauseButtonUrl = videoPlayerConfig.getString("pauseButtonUrl");
            // muteUrl and unmuteUrl are optional but fall back to fixed default image URLs, not to
            // the fields' empty initial values.
            muteUrl = videoPlayerConfig.optString("muteUrl", "https://cdn.sdk.example/template-images/mute-button.png");
            unmuteUrl = videoPlayerConfig.optString("unmuteUrl", "https://cdn.sdk.example/template-images/unmute-button.png");
            defaultMute = videoPlayerConfig.getBoolean("defaultMute");
            showMuteButton = videoPlayerConfig.optBoolean("showMuteButton", true);

            hlsUrl = videoPlayerConfig.optString("hlsUrl", "");

            // These optional keys are guarded by has, so an absent key keeps the field's initial
            // value.
            if(videoPlayerConfig.has("isBackground")) {
                isBackground = videoPlayerConfig.getBoolean("isBackground");
            }
            if(videoPlayerConfig.has("minimizeUrl")) {
                minimizeUrl = videoPlayerConfig.getString("minimizeUrl");
            }
            if(videoPlayerConfig.has("expandUrl")) {
                expandUrl = videoPlayerConfig.getString("expandUrl");
            }
            if(videoPlayerConfig.has("closeButtonUrl")) {
                closeButtonUrl = videoPlayerConfig.getString("closeButtonUrl");
            }

            if(videoPlayerConfig.has("pipWidth")) {
                pipWidth = videoPlayerConfig.getInt("pipWidth");
            }
            if(videoPlayerConfig.has("minPipIconSize")) {
                minPipIconSize = videoPlayerConfig.getInt("minPipIconSize");
            }
            if(videoPlayerConfig.has("maxPipIconSize")) {
                maxPipIconSize = videoPlayerConfig.getInt("maxPipIconSize");
            }
            if(videoPlayerConfig.has("pipIconMargin")) {
                pipIconMargin = videoPlayerConfig.getInt("pipIconMargin");
            }

            if(videoPlayerConfig.has("loadingLottie")) {
                loadingLottie = videoPlayerConfig.getString("loadingLottie");
            }

            if(videoPlayerConfig.has("loaderSize")) {
                loaderSize = videoPlayerConfig.getInt("loaderSize");
            }
            pipFullScreenEdgeToEdge = videoPlayerConfig.optBoolean("pipFullScreenEdgeToEdge", true);
            JSONArray marginArray = videoPlayerConfig.optJSONArray("margin");
            // Defaults are four values; a margin array overwrites only as many leading entries as
            // it has, and entries past the fourth are ignored.
            margin = new float[]{30, 15, 0, 0};
            // For example, [8, 4] gives {8, 4, 0, 0}; a non-numeric entry throws, which skips
            // position and the buffer settings.
            if (marginArray != null) {
                for (int i=0; i < marginArray.length() && i < margin.length; i++) {
                    margin[i] = (float) marginArray.getDouble(i);
                }
            }

            // isNull is true for a missing key as well as for an explicit null, so either case
            // keeps END.
            if (!videoPlayerConfig.isNull("position")) {
                position = videoPlayerConfig.optString("position", "END");
            }

            // Missing buffer keys take the fallback passed to optInt, and no ordering between the
            // four values is enforced.
            minBufferMs = videoPlayerConfig.optInt("minBufferMs", 2000);
            maxBufferMs = videoPlayerConfig.optInt("maxBufferMs", 60000);
            bufferForPlaybackMs = videoPlayerConfig.optInt("bufferForPlaybackMs", 500);
            bufferForPlaybackAfterRebufferMs = videoPlayerConfig.optInt("bufferForPlaybackAfterRebufferMs", 1000);
        } catch (JSONException e) {
        }
    }

    /**
     * Prefers a non-empty hlsUrl from the layout's player config; otherwise, including when that
     * config is null, it returns layout.videoUrl.
     */
    public static String resolveVideoUrl(StepLayout layout) {
        if (layout.videoPlayerConfig != null && !layout.videoPlayerConfig.hlsUrl.isEmpty()) {
            return layout.videoPlayerConfig.hlsUrl;
        }
        return layout.videoUrl;
    }

    /**
     * A plain case-sensitive suffix test: "a/index.m3u8" is true, while "a/INDEX.M3U8",
     * "a/index.m3u8?x=1" and null are false.
     */
    public static boolean isHlsUrl(String url) {
        return url != null && url.endsWith(".m3u8");
    }
}
