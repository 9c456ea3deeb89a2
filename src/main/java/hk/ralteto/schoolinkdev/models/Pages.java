package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * The school's information pages (/api/getPages), kept for the menu and the page screens.
 */
@Table(name = "Pages")
public class Pages extends Model {

    @Column(name = "pageID", unique = true) public int pageID;

    public static void handleMultiplePages(JsonArray array) {
        DatabaseManager.replaceModels(Pages.class, Pages::new, array);
    }

    public static Pages findPage(int pageID) {
        return new Select().from(Pages.class).where("pageID = ?", pageID).executeSingle();
    }
}
