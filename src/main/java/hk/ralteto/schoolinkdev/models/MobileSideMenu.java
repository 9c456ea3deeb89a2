/*
 * Holds the side menu entries, which the server list replaces as a whole, and returns them in
 * sortOrder. Each entry gives its title in the current language and, for API-backed entries,
 * builds the request address from the access token and the user parameters named in apiParams. Any
 * "#" fragment of the endpoint is moved to the end of that address.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;

import java.io.Serializable;
import java.util.List;

/**
 * The entries of the side menu for the signed-in user (/api/getMobileSideMenu).
 */
@Table(name = "MobileSideMenu")
public class MobileSideMenu extends Model implements Serializable {

    @Column(name = "menuType") public int menuType;
    @Column(name = "pageID") public int pageID;
    @Column(name = "titleEng") public String titleEng;
    @Column(name = "titleChi") public String titleChi;
    @Column(name = "titleSChi") public String titleSChi;
    @Column(name = "menuIcon") public String menuIcon;
    @Column(name = "sortOrder") public int sortOrder;
    /** A permission name (e.g. "canTeachCourse") that picks the user type of a custom menu. */
    @Column(name = "applyUserTypes") public String applyUserTypes;
    @Column(name = "apiEndPoint") public String apiEndPoint;
    /**
     * A comma list of parameter names; "username" sends the user's username and any other name
     * sends the userID.
     */
    @Column(name = "apiParams") public String apiParams;

    public static void handleJsonArray(JsonArray array) {
        DatabaseManager.replaceModels(MobileSideMenu.class, MobileSideMenu::new, array);
    }

    public static List<MobileSideMenu> getAllMenuItems() {
        // Ascending sortOrder; the order of entries with equal sortOrder is not fixed by the
        // query.
        return new Select().from(MobileSideMenu.class).orderBy("sortOrder ASC").execute();
    }

    public String getTitle() {
        return LanguageHelper.getLocalizedText(titleEng, titleChi, titleSChi);
    }

    /** The custom page's address as AppMenuItems builds an API item's: token, then the named parameters. */
    public String getApiUrl(String accessToken, AppUser user) {
        StringBuilder params = new StringBuilder();
        // A null apiParams becomes "", whose split gives [""], and that empty item is skipped. For
        // "username,studentID" with username "abc" and userID 42 the result is
        // "&username=abc&studentID=42".
        for (String name : (apiParams == null ? "" : apiParams).split(",")) {
            if (!name.isEmpty()) {
                params.append('&').append(name).append('=').append(name.equals("username") ? user.username : String.valueOf(user.userID));
            }
        }
        if (apiEndPoint.contains("#")) {
            // The -1 limit keeps a trailing empty part, so "page#" still yields two elements and
            // url[1] is "". With more than one "#", parts after the second are not carried over.
            String[] url = apiEndPoint.split("#", -1);
            return url[0] + "?access_token=" + accessToken + params + "#" + url[1];
        }
        return apiEndPoint + "?access_token=" + accessToken + params;
    }

    public boolean isExternalURL() {
        return apiEndPoint.startsWith("http://") || apiEndPoint.startsWith("https://");
    }
}
