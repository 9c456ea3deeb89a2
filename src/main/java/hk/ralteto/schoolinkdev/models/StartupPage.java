package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

/**
 * The pages shown at start-up (/api/getStartupPages).
 */
@Table(name = "StartupPage")
public class StartupPage extends Model {

    @Column(name = "pageID", unique = true) public int pageID;
    @Column(name = "parentPageID") public int parentPageID;
    /** "link": the page is its link; otherwise its content is HTML. */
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
    @Column(name = "openInApp") public boolean openInApp;
    @Column(name = "sortOrder") public int sortOrder;

    public static void handleMultiplePages(JsonArray array) {
        DatabaseManager.replaceModels(StartupPage.class, StartupPage::new, array);
    }

    public static StartupPage findPage(int pageID) {
        return new Select().from(StartupPage.class).where("pageID = ?", pageID).executeSingle();
    }

    /** The child pages of the page, in sort order. */
    public static List<StartupPage> findSubPages(int parentPageID) {
        return new Select().from(StartupPage.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder ASC").execute();
    }

    public String getPageTitle() {
        return LanguageHelper.getLocalizedText(pageTitleEng, pageTitleChi, pageTitleSChi);
    }

    public String getPageContent() {
        return LanguageHelper.getLocalizedText(pageContentEng, pageContentChi, pageContentSChi);
    }

    /** The link in the user's language; a path on the school's server becomes a full URL. */
    public String getPageLink() {
        String link = LanguageHelper.getLocalizedText(pageLinkEng, pageLinkChi, pageLinkSChi);
        return link != null && link.startsWith("/") ? APIHttpClient.getAbsoluteUrl(link) : link;
    }
}
