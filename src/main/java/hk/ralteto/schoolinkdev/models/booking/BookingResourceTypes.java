package hk.ralteto.schoolinkdev.models.booking;

/**
 * A kind of bookable resource (/api/getBookableResourceTypes). scheduleType is "byPeriod",
 * "byTime" or "both"; repeatMode "recurring" (weekdays), "cycleDay", "consecutive" or none.
 * remarksField 1 makes the remarks required; destinationField 1 asks for a destination.
 */
public class BookingResourceTypes {

    public int resourceTypeID;
    public String resourceName;
    public String scheduleType;
    public String repeatMode;
    public String remarks;
    public int remarksField;
    public int destinationField;

    public String getName() {
        return resourceName;
    }

    /**
     * Only the value 1 shows the destination field; 0 or any other value hides it.
     */
    public boolean hasDestinationField() {
        return destinationField == 1;
    }

    @Override
    public String toString() {
        // A picker that shows items by toString shows the resource name.
        return getName();
    }
}
