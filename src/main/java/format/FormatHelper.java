package format;

import app.wiring.ListStringHelper;

/**
 * Formats a template onto the text already in a builder (a domain or a key prefix).
 */
public final class FormatHelper {

    private FormatHelper() {
    }

    /**
     * A pass-through: format, args and builder go unchanged to ListStringHelper.
     */
    public static String appendFormatted(String format, Object[] args, StringBuilder builder) {
        return ListStringHelper.appendFormatted(format, args, builder);
    }
}
