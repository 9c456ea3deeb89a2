package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * What the school's page tables share (Pages, StartupPage, BookingPages, PortfolioPages): a page
 * in a tree by parentPageID and sortOrder, with its title, content and link in each language.
 */
public abstract class LocalizedPage extends Model {

    /**
     * At most one row per pageID; findPage looks a page up by it.
     */
    @Column(name = "pageID", unique = true) public int pageID;
    /**
     * 0 marks a top-level page; the findAllPages queries select parentPageID = 0.
     */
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
    /**
     * Siblings are listed by this, ascending.
     */
    @Column(name = "sortOrder") public int sortOrder;

    /**
     * Each getter picks the user's language from the three columns, so all three of a group must
     * be filled in step.
     */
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
