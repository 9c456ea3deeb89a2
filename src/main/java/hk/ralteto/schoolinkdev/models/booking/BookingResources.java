package hk.ralteto.schoolinkdev.models.booking;

import org.joda.time.LocalDate;

import java.util.Date;

/**
 * A bookable resource (REST bookingResources), booked at most maxBookingDays days in a row, and
 * not before firstBookableDate ("yyyy-MM-dd") when the server gives one.
 */
public class BookingResources {

    public int resourceID;
    public String resourceName;
    public String remarks;
    public int maxBookingDays;
    public String firstBookableDate;

    /** Today (now) unless a later first bookable date is set. */
    public Date getFirstBookableDate() {
        // The result is never earlier than the current moment.
        Date now = new Date();
        if (firstBookableDate == null || firstBookableDate.isEmpty()) {
            return now;
        }
        // toDate gives midnight of that date in the device's zone, so a first date of today is
        // already past and now is returned.
        Date first = LocalDate.parse(firstBookableDate).toDate();
        return first.after(now) ? first : now;
    }

    @Override
    public String toString() {
        return resourceName;
    }
}
