package strings;

import app.wiring.ListStringHelper;

/**
 * Formats a path template onto the server address already in a builder.
 */
public final class StringFormatter {

    /**
     * No instances; only the static method is used.
     */
    private StringFormatter() {
    }

    public static String appendFormat(String format, Object[] args, StringBuilder builder) {
        return ListStringHelper.appendFormatted(format, args, builder);
    }
}
