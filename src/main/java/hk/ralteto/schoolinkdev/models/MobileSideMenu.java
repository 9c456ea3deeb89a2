package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

import java.io.Serializable;

/**
 * The entries of the side menu for the signed-in user (/api/getMobileSideMenu).
 */
@Table(name = "MobileSideMenu")
public class MobileSideMenu extends Model implements Serializable {

    @Column(name = "menuType") public int menuType;
    @Column(name = "pageID") public int pageID;

    public static void handleJsonArray(JsonArray array) {
        DatabaseManager.replaceModels(MobileSideMenu.class, MobileSideMenu::new, array);
    }
}
