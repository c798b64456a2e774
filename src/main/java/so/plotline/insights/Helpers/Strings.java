package so.plotline.insights.Helpers;

public class Strings {

    /**
     * True for a string that is neither null nor blank.
     */
    public static boolean isValid(String value) {
        // trim removes leading and trailing whitespace, so " " is not valid.
        return value != null && !value.trim().isEmpty();
    }
}
