package hk.ralteto.schoolinkdev.models.booking;

/**
 * A lesson period that can be booked on a date (/api/getBookingPeriods).
 */
public class BookingPeriods {

    public int periodID;
    public String periodName;
    public String startTime;
    public String endTime;

    /** The picker's label, e.g. "Period 1 (08:30 - 09:10)". */
    @Override
    public String toString() {
        // A null part shows as "null", because Java's string concatenation prints it that way.
        return periodName + " (" + startTime + " - " + endTime + ")";
    }
}
