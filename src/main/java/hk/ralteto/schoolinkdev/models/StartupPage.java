package hk.ralteto.schoolinkdev.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

/**
 * The pages shown at start-up (/api/getStartupPages).
 */
@Table(name = "StartupPage")
public class StartupPage extends LocalizedPage {

    /**
     * Read together with type: a "link" page can open inside the app or outside it.
     */
    @Column(name = "openInApp") public boolean openInApp;

    public static void handleMultiplePages(JsonArray array) {
        DatabaseManager.replaceModels(StartupPage.class, StartupPage::new, array);
    }

    public static StartupPage findPage(int pageID) {
        return new Select().from(StartupPage.class).where("pageID = ?", pageID).executeSingle();
    }

    /** The child pages of the page, in sort order. */
    public static List<StartupPage> findSubPages(int parentPageID) {
        // Pass 0 for the top-level start-up pages.
        return new Select().from(StartupPage.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder ASC").execute();
    }

    /** The link in the user's language; a path on the school's server becomes a full URL. */
    @Override
    public String getPageLink() {
        String link = super.getPageLink();
        // A null link passes through; a leading "/" marks a path on the school's server.
        return link != null && link.startsWith("/") ? APIHttpClient.getAbsoluteUrl(link) : link;
    }
}
