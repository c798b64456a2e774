package so.plotline.insights.Activities;

import android.app.Activity;

/**
 * Opened from a push notification; the lifecycle callbacks leave its resume and pause out.
 */
public class PlotlinePushActivity extends Activity {
}
