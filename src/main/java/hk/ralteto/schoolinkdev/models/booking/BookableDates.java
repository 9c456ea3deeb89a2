package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import org.joda.time.LocalDate;

import java.util.List;

/**
 * One date a booking request asks for (/api/getBookableResources): the resources still free
 * then, and whether it was booked before (by bookedPerson).
 */
public class BookableDates {

    public String calendarDate;
    public boolean bookedBefore;
    public String bookedPerson;
    public List<BookingResources> availableResources;

    /** The date as the course screens show a school day, e.g. "13/09 Fri". */
    public String calendarDateDisplay() {
        // calendarDate must be "yyyy-MM-dd"; LocalDate.parse reads the ISO form.
        return LocalDate.parse(calendarDate).toString(DateTimeHelper.getCourseDateFormatter());
    }
}
