package hk.ralteto.schoolinkdev.models.booking;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;

import java.util.List;

/**
 * The information pages of the booking module (/api/getBookingPages).
 */
@Table(name = "BookingPages")
public class BookingPages extends Model {

    @Column(name = "pageID", unique = true) public int pageID;
    @Column(name = "parentPageID") public int parentPageID;
    @Column(name = "type") public String type;
    @Column(name = "pageTitleEng") public String pageTitleEng;
    @Column(name = "pageTitleChi") public String pageTitleChi;
    @Column(name = "pageTitleSChi") public String pageTitleSChi;
    @Column(name = "pageContentEng") public String pageContentEng;
    @Column(name = "pageContentChi") public String pageContentChi;
    @Column(name = "pageContentSChi") public String pageContentSChi;
    @Column(name = "pageLinkEng") public String pageLinkEng;
    @Column(name = "pageLinkChi") public String pageLinkChi;
    @Column(name = "pageLinkSChi") public String pageLinkSChi;
    @Column(name = "sortOrder") public int sortOrder;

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
        return findSubPages(0);
    }

    public String getPageTitle() {
        return LanguageHelper.getLocalizedText(pageTitleEng, pageTitleChi, pageTitleSChi);
    }

    public String getPageContent() {
        return LanguageHelper.getLocalizedText(pageContentEng, pageContentChi, pageContentSChi);
    }

    public String getPageLink() {
        return LanguageHelper.getLocalizedText(pageLinkEng, pageLinkChi, pageLinkSChi);
    }
}
