package hk.ralteto.schoolinkdev.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

/**
 * The school's information pages (/api/getPages), kept for the menu and the page screens.
 */
@Table(name = "Pages")
public class Pages extends LocalizedPage {

    /**
     * Stored as 1/0, which is why findAllPages compares isPublic with 1.
     */
    @Column(name = "openInApp") public boolean openInApp;
    @Column(name = "isPublic") public boolean isPublic;

    public static void handleMultiplePages(JsonArray array) {
        DatabaseManager.replaceModels(Pages.class, Pages::new, array);
    }

    public static Pages findPage(int pageID) {
        return new Select().from(Pages.class).where("pageID = ?", pageID).executeSingle();
    }

    /** The child pages of the page, in sort order. */
    public static List<Pages> findSubPages(int parentPageID) {
        return new Select().from(Pages.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder ASC").execute();
    }

    /** The top-level pages, only those shown before sign-in when publicOnly is set. */
    public static List<Pages> findAllPages(boolean publicOnly) {
        // With publicOnly set, a top-level page is left out unless isPublic is true; sub-pages are
        // never filtered.
        return new Select().from(Pages.class).where(publicOnly ? "parentPageID = 0 AND isPublic = 1" : "parentPageID = 0")
                .orderBy("sortOrder ASC").execute();
    }

    /** The link in the user's language; a path on the school's server becomes a full URL. */
    @Override
    public String getPageLink() {
        String link = super.getPageLink();
        // A null link is returned as is; only a link starting with "/" is resolved against the
        // server.
        return link != null && link.startsWith("/") ? APIHttpClient.getAbsoluteUrl(link) : link;
    }
}
