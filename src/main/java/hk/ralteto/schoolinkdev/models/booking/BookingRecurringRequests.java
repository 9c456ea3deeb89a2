package hk.ralteto.schoolinkdev.models.booking;

import android.content.Context;

import hk.schoolink.skhycmcj.R;

import java.util.Arrays;
import java.util.List;

/**
 * A repeating booking's choices: it repeats until a chosen date ("specificDate", sent with
 * repeatEndDate) or until the end of the booking semester ("semesterEnd").
 */
public class BookingRecurringRequests {

    /**
     * The values are the strings the server reads as repeatUntil, so they must not change; the
     * list order is the picker's order.
     */
    public static List<StringOption> untilTypes(Context context) {
        return Arrays.asList(new StringOption(context.getString(R.string.booking_until_specific_date), "specificDate"),
                new StringOption(context.getString(R.string.booking_until_semester_end), "semesterEnd"));
    }
}
