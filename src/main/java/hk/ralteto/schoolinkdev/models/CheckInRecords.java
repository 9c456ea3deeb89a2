package hk.ralteto.schoolinkdev.models;

/**
 * One day's school check-in and check-out of a user (/api/getCheckInRecords); times are "HH:mm:ss",
 * null when the user did not pass the gate.
 */
public class CheckInRecords {
    /**
     * This is not a Model, so these records are held only in memory and never stored in the
     * database.
     */
    public String checkInDate;
    public String checkInTime;
    public String checkOutTime;
}
