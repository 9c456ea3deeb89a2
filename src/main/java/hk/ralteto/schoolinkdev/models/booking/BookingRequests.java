package hk.ralteto.schoolinkdev.models.booking;

import android.content.Context;

import hk.schoolink.skhycmcj.R;

import java.util.Arrays;
import java.util.List;

/**
 * A booking request's choices: its time type is 1 for a booking by periods, 2 for one by times.
 */
public class BookingRequests {

    /**
     * The values must match BookingRequestForm.timeType: 1 books by periods, 2 by times.
     */
    public static List<NumberOption> timeTypes(Context context) {
        return Arrays.asList(new NumberOption(context.getString(R.string.booking_time_type_period), 1),
                new NumberOption(context.getString(R.string.booking_time_type_time), 2));
    }
}
