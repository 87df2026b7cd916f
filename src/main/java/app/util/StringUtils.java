package app.util;

/**
 * Text helpers.
 */
public abstract class StringUtils {
    /**
     * Formats a time given in seconds: the format gets hours, minutes and seconds as its first,
     * second and third arguments (for example "%2$02d:%3$02d" or "%1$d:%2$02d:%3$02d").
     */
    public static String formatTime(String format, long seconds) {
        return String.format(format, seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /** Joins the items' text with the separator between them. */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder text = new StringBuilder();
        String between = "";
        for (Object item : items) {
            text.append(between).append(item);
            between = separator;
        }
        return text.toString();
    }
}
