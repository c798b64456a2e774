/*
 * Debug event codes whose names DebugHelper.sendDebugEvent writes to the log.
 */
package so.plotline.insights.Helpers;

public enum DebugCode {
    PL_I_RESPONSE_RECEIVED,
    PL_E_ACTIVE_CAMPAIGN_SHOWING
}
