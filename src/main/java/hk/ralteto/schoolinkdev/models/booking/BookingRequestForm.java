package hk.ralteto.schoolinkdev.models.booking;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A booking request as the new request form fills it and the server reads it (the "data" of
 * /api/getBookableResources, the "form" of /api/saveBookingRequests). Dates are "yyyy-MM-dd",
 * times "HH:mm:ss"; timeType 1 books periods, 2 times; resourceID -1 means any resource.
 */
public class BookingRequestForm implements Serializable {

    /**
     * Gson by default leaves out null strings, but int and boolean fields are always sent, 0 and
     * false included.
     */
    public String bookingPurpose, destination, remarks;
    /**
     * resourceID -1 asks for any resource of the type.
     */
    public int resourceTypeID, resourceID;
    public String calendarDate;
    public int timeType;
    public String startTime, endTime;
    public int startPeriodID, endPeriodID;
    public boolean isRecurring, isConsecutive;
    public String weekDayTypes, cycleDays;
    public String repeatUntil, repeatEndDate;
    public int consecutiveDays;

    public String toJson() {
        // Every field goes out under its Java name, so renaming a field renames the key the server
        // reads.
        return new Gson().toJson(this);
    }
}
