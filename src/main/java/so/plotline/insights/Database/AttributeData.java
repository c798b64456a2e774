/*
 * Holds one immutable attribute as a key and its string value.
 */
package so.plotline.insights.Database;

public class AttributeData {
    public final String key;
    public final String value;

    public AttributeData(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
