/*
 * Thumbnail shape and sizes, border colours, ring images and title styles for a stories row; the
 * empty constructor keeps the field defaults, the JSON one overrides them key by key.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * How a stories row draws its thumbnails; sizes are in dp.
 */
public class StorySettings {
    public String thumbnailType = "THUMBNAIL_TYPE_CIRCLE"; // or THUMBNAIL_TYPE_RECT
    public int thumbnailSize = 64;
    public int borderSize = 72;
    public int borderStrokeWidth = 2;
    public int itemSpacing = 8;
    public int rectThumbnailWidth = 100;
    public int rectThumbnailHeight = 140;
    public int rectCornerRadius = 8;
    public String favouriteIconUrl = "";
    public int favouriteIconSize = 18;
    public boolean useImages = false;
    public String seenBorderColor = "";
    public String unseenBorderColor = "";
    public String unseenDarkBorderColor = "";
    public String seenImageUrl = "";
    public String unseenImageUrl = "";
    public String unseenDarkImageUrl = "";
    public TextStyles titleStyles = new TextStyles();

    public StorySettings() {
    }

    public StorySettings(JSONObject settings) {
        // Numeric and shape keys fall back to the field's initial value, so an absent
        // thumbnailSize stays 64.
        thumbnailType = settings.optString("thumbnailType", thumbnailType);
        thumbnailSize = settings.optInt("thumbnailSize", thumbnailSize);
        borderSize = settings.optInt("borderSize", borderSize);
        borderStrokeWidth = settings.optInt("borderStrokeWidth", borderStrokeWidth);
        itemSpacing = settings.optInt("itemSpacing", itemSpacing);
        rectThumbnailWidth = settings.optInt("rectThumbnailWidth", rectThumbnailWidth);
        rectThumbnailHeight = settings.optInt("rectThumbnailHeight", rectThumbnailHeight);
        rectCornerRadius = settings.optInt("rectCornerRadius", rectCornerRadius);
        // String and flag keys fall back to literals equal to their initial values, so either form
        // gives the same default.
        favouriteIconUrl = settings.optString("favouriteIconUrl", "");
        favouriteIconSize = settings.optInt("favouriteIconSize", favouriteIconSize);
        useImages = settings.optBoolean("useImages", false);
        seenBorderColor = settings.optString("seenBorderColor", "");
        unseenBorderColor = settings.optString("unseenBorderColor", "");
        unseenDarkBorderColor = settings.optString("unseenDarkBorderColor", "");
        seenImageUrl = settings.optString("seenImageUrl", "");
        unseenImageUrl = settings.optString("unseenImageUrl", "");
        unseenDarkImageUrl = settings.optString("unseenDarkImageUrl", "");
        JSONObject styles = settings.optJSONObject("titleStyles");
        if (styles != null) {
            // Without titleStyles, the default TextStyles, size 12 with empty colours, is kept.
            titleStyles = new TextStyles(styles);
        }
    }

    /**
     * True when any ring image is given.
     */
    public boolean hasThumbnails() {
        // The dark unseen image alone counts too; the border colours play no part.
        return isUrl(seenImageUrl) || isUrl(unseenImageUrl) || isUrl(unseenDarkImageUrl);
    }

    public static boolean isUrl(String value) {
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }
}
