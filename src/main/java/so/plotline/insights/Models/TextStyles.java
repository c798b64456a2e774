/*
 * Holds a text colour, a dark text colour and a font size, read from JSON; absent keys give empty
 * colours and size 12.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Text colours ("#RRGGBB") and size in sp.
 */
public class TextStyles {
    public String textColor = "";
    public String darkTextColor = "";
    public int fontSize = 12;

    public TextStyles() {
    }

    public TextStyles(JSONObject styles) {
        textColor = styles.optString("textColor", "");
        darkTextColor = styles.optString("darkTextColor", "");
        fontSize = styles.optInt("fontSize", 12);
    }
}
