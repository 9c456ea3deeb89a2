package hk.ralteto.schoolinkdev.helpers;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Reads the server's "yyyy-MM-dd HH:mm:ss" times (in the device's time zone) and formats them for
 * display.
 */
public class DateTimeHelper {

    /**
     * The text carries no zone, so parsed times are in the device's default zone. Joda formatters
     * are immutable, so one static instance serves all callers.
     */
    private static final DateTimeFormatter SERVER_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

    public static DateTime getFormattedDateTime(String dateTime) {
        return SERVER_FORMAT.parseDateTime(dateTime);
    }

    /** A time in the given pattern, e.g. ("2025-07-15", "yyyy-MM-dd"). */
    public static DateTime getFormattedDateTime(String dateTime, String pattern) {
        return DateTimeFormat.forPattern(pattern).parseDateTime(dateTime);
    }

    public static String formattedDate(String dateTime) {
        // "2024-09-02 08:30:15" becomes "2024-09-02 08:30"; the seconds are dropped.
        return getFormattedDateTime(dateTime).toString(DISPLAY_FORMAT);
    }

    /** Whole days from one "yyyy-MM-dd" date to another: 2024-09-02 to 2024-09-05 is 3. */
    public static int getDateDiff(String from, String to) {
        // The result is negative when "to" is before "from", e.g. 2024-09-05 to 2024-09-02 gives
        // -3.
        return Days.daysBetween(LocalDate.parse(from), LocalDate.parse(to)).getDays();
    }

    /** A school day as the course screens' tabs and titles show it, e.g. "02/09 Mon". */
    public static DateTimeFormatter getCourseDateFormatter() {
        // Day names follow the device locale.
        return DateTimeFormat.forPattern("dd/MM EEE");
    }
}
