package hk.ralteto.schoolinkdev.models.booking;

/**
 * A day of the booking timetable's cycle (/api/getBookingTimetableDays).
 */
public class BookingTimetableDays {

    /**
     * The key identifies the day; the name is only shown.
     */
    public String cycleDayKey;
    public String cycleDayName;
}
