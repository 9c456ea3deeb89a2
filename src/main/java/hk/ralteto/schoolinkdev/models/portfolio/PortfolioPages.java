package hk.ralteto.schoolinkdev.models.portfolio;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;

import java.util.List;

/**
 * The information pages of the portfolio module (/api/getPortfolioPages).
 */
@Table(name = "PortfolioPages")
public class PortfolioPages extends Model {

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
        DatabaseManager.replaceModels(PortfolioPages.class, PortfolioPages::new, array);
    }

    public static PortfolioPages findPage(int pageID) {
        return new Select().from(PortfolioPages.class).where("pageID = ?", pageID).executeSingle();
    }

    /** The pages directly under a page, in their order. */
    public static List<PortfolioPages> findSubPages(int parentPageID) {
        return new Select().from(PortfolioPages.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder ASC").execute();
    }

    /** The top-level pages (parentPageID 0), in their order. */
    public static List<PortfolioPages> findAllPages() {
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
