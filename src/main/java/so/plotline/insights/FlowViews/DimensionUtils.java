package so.plotline.insights.FlowViews;

import android.content.res.Resources;

public class DimensionUtils {

    /**
     * Converts dp to pixels at the display's density.
     */
    public static float dpToPx(float dp) {
        // Uses the system density, not a context's: 16dp at density 2.0 is 32px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
