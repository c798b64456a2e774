/*
 * Applies a step's layout alignment and text styles, plus line and weight options, to a TextView
 * in one call.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import so.plotline.insights.Helpers.Strings;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.TextStyles;

public class TextRenderer {

    /**
     * Sets the text, its alignment from the layout ("START", "CENTER", "END") and its colour and
     * size from the styles, when given. A single line ends in an ellipsis.
     */
    public static void render(Context context, StepLayout layout, TextStyles styles, TextView textView,
                              String text, boolean singleLine, boolean bold) {
        textView.setText(text);
        // A missing layout, or any alignment other than "CENTER" or "END", falls back to start
        // alignment.
        String alignment = layout != null ? layout.alignment : "START";
        if ("CENTER".equals(alignment)) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if ("END".equals(alignment)) {
            textView.setGravity(Gravity.END);
        } else {
            textView.setGravity(Gravity.START);
        }
        if (styles != null) {
            if (Strings.isValid(styles.textColor)) {
                // An unparsable colour is ignored, and the view keeps its current colour.
                try {
                    textView.setTextColor(Color.parseColor(styles.textColor));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // The size is applied in scaled pixels whenever styles exist, whether or not a colour
            // was given.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        }
        if (singleLine) {
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Set on every call, so a reused view with bold false goes back to normal weight. A null
        // typeface keeps the default family.
        textView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
