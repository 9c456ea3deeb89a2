package hk.ralteto.schoolinkdev.models.portfolio;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.LocalizedPage;

import java.util.List;

/**
 * The information pages of the portfolio module (/api/getPortfolioPages).
 */
@Table(name = "PortfolioPages")
public class PortfolioPages extends LocalizedPage {

    public static void handleMultiplePages(JsonArray array) {
        // Replaces every stored page at once, so a page the server no longer sends disappears.
        DatabaseManager.replaceModels(PortfolioPages.class, PortfolioPages::new, array);
    }

    /**
     * Null when no page has the ID.
     */
    public static PortfolioPages findPage(int pageID) {
        return new Select().from(PortfolioPages.class).where("pageID = ?", pageID).executeSingle();
    }

    /** The pages directly under a page, in their order. */
    public static List<PortfolioPages> findSubPages(int parentPageID) {
        // parentPageID links the tree, and sortOrder orders the pages within one level.
        return new Select().from(PortfolioPages.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder ASC").execute();
    }

    /** The top-level pages (parentPageID 0), in their order. */
    public static List<PortfolioPages> findAllPages() {
        return findSubPages(0);
    }
}
