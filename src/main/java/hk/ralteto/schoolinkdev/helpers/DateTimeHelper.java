package hk.ralteto.schoolinkdev.helpers;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Reads the server's "yyyy-MM-dd HH:mm:ss" times (in the device's time zone) and formats them for
 * display.
 */
public class DateTimeHelper {

    private static final DateTimeFormatter SERVER_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

    public static DateTime getFormattedDateTime(String dateTime) {
        return SERVER_FORMAT.parseDateTime(dateTime);
    }

    public static String formattedDate(String dateTime) {
        return getFormattedDateTime(dateTime).toString(DISPLAY_FORMAT);
    }
}
