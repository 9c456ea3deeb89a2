package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * The pages shown at start-up (/api/getStartupPages).
 */
@Table(name = "StartupPage")
public class StartupPage extends Model {

    @Column(name = "pageID", unique = true) public int pageID;

    public static void handleMultiplePages(JsonArray array) {
        DatabaseManager.replaceModels(StartupPage.class, StartupPage::new, array);
    }
}
