package hk.ralteto.schoolinkdev.models.booking;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

/**
 * The school's booking setting, sent with its customer info: enableMultipleBooking makes new
 * requests go through the web form. The app keeps one row, the main customer's.
 */
@Table(name = "BookingSettings")
public class BookingSettings extends Model {

    /**
     * Left at 0 and false by default, which selects the native request form.
     */
    @Column(name = "customerID") public int customerID;
    @Column(name = "enableMultipleBooking") public boolean enableMultipleBooking;

    /** The stored setting, or the defaults (the native request form) when none was sent. */
    public static BookingSettings bookingSettings() {
        BookingSettings settings = new Select().from(BookingSettings.class).executeSingle();
        // The default is not saved, so nothing is stored until updateObject runs.
        return settings != null ? settings : new BookingSettings();
    }

    public static void updateObject(JsonObject data) {
        // The existing row is reused, so the table keeps a single row and bookingSettings always
        // reads that one.
        BookingSettings settings = new Select().from(BookingSettings.class).executeSingle();
        APIHelper.fillModel(settings != null ? settings : new BookingSettings(), data).save();
    }
}
