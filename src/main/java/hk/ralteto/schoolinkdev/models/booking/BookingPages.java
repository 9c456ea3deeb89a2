package hk.ralteto.schoolinkdev.models.booking;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * The information pages of the booking module (/api/getBookingPages).
 */
@Table(name = "BookingPages")
public class BookingPages extends Model {

    @Column(name = "pageID", unique = true) public int pageID;

    public static void handleMultiplePages(JsonArray array) {
        DatabaseManager.replaceModels(BookingPages.class, BookingPages::new, array);
    }
}
