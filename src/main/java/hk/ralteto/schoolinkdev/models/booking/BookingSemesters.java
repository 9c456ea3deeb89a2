package hk.ralteto.schoolinkdev.models.booking;

import java.util.List;

/**
 * The semester bookings are made in (/api/getBookingSemester): dates run until endDate
 * ("yyyy-MM-dd"), and a cycle-day booking repeats on some of its cycleDays.
 */
public class BookingSemesters {

    public String startDate;
    public String endDate;
    /**
     * A cycle-day booking may choose from these keys only.
     */
    public List<BookingCycleDay> cycleDays;

    public static class BookingCycleDay {
        /**
         * The key identifies the day; the name is only shown.
         */
        public String cycleDayKey;
        public String cycleDayName;
    }
}
