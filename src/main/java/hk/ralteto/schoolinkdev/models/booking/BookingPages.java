package hk.ralteto.schoolinkdev.models.booking;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.LocalizedPage;

import java.util.List;

/**
 * The information pages of the booking module (/api/getBookingPages).
 */
@Table(name = "BookingPages")
public class BookingPages extends LocalizedPage {

    /**
     * Takes the whole list of booking pages the server sends.
     */
    public static void handleMultiplePages(JsonArray array) {
        DatabaseManager.replaceModels(BookingPages.class, BookingPages::new, array);
    }

    public static BookingPages findPage(int pageID) {
        return new Select().from(BookingPages.class).where("pageID = ?", pageID).executeSingle();
    }

    /** The pages directly under a page, in their order. */
    public static List<BookingPages> findSubPages(int parentPageID) {
        return new Select().from(BookingPages.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder ASC").execute();
    }

    /** The top-level pages (parentPageID 0), in their order. */
    public static List<BookingPages> findAllPages() {
        // The same query as findSubPages, with parentPageID 0 as the root.
        return findSubPages(0);
    }
}
