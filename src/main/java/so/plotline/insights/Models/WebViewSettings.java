/*
 * Holds WebView display, interaction and release options parsed from JSON. Every key is optional,
 * and each fallback equals the field's initial value, so parsing an empty object gives the same
 * settings as the no-argument constructor.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class WebViewSettings {

    /**
     * Stays null when no base URL is given.
     */
    public String baseUrl = null;
    public boolean isScrollable = false;
    public boolean isHtmlContent = true;

    // Interaction settings
    public boolean enableWidgetScroll = true;
    public boolean supportZoom = false;
    public boolean builtInZoomControls = false;
    public boolean displayZoomControls = false;
    public boolean useWideViewPort = true;
    public boolean loadWithOverviewMode = true;

    // WebView release settings
    public boolean releaseStopLoading = true;
    public boolean releaseOnPause = true;
    public boolean releasePauseTimers = false;
    public boolean releaseLoadBlankUrl = true;
    public boolean releaseRemoveJsInterface = true;
    public boolean releaseDestroy = true;

    public WebViewSettings() {
    }

    public WebViewSettings(JSONObject webViewSettingsObj) {
        try {
            // The opt calls fall back rather than throw on a missing key; a null argument throws
            // NullPointerException, which is caught and logged, leaving every field at its initial
            // value.
            baseUrl = webViewSettingsObj.optString("baseUrl", null);
            isScrollable = webViewSettingsObj.optBoolean("isScrollable", false);
            isHtmlContent = webViewSettingsObj.optBoolean("isHtmlContent", true);

            // Interaction settings
            enableWidgetScroll = webViewSettingsObj.optBoolean("enableWidgetScroll", true);
            supportZoom = webViewSettingsObj.optBoolean("supportZoom", false);
            builtInZoomControls = webViewSettingsObj.optBoolean("builtInZoomControls", false);
            displayZoomControls = webViewSettingsObj.optBoolean("displayZoomControls", false);
            useWideViewPort = webViewSettingsObj.optBoolean("useWideViewPort", true);
            loadWithOverviewMode = webViewSettingsObj.optBoolean("loadWithOverviewMode", true);

            // Release settings
            releaseStopLoading = webViewSettingsObj.optBoolean("releaseStopLoading", true);
            releaseOnPause = webViewSettingsObj.optBoolean("releaseOnPause", true);
            releasePauseTimers = webViewSettingsObj.optBoolean("releasePauseTimers", false);
            releaseLoadBlankUrl = webViewSettingsObj.optBoolean("releaseLoadBlankUrl", true);
            releaseRemoveJsInterface = webViewSettingsObj.optBoolean("releaseRemoveJsInterface", true);
            releaseDestroy = webViewSettingsObj.optBoolean("releaseDestroy", true);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
