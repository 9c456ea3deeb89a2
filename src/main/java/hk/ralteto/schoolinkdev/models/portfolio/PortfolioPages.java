package hk.ralteto.schoolinkdev.models.portfolio;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * The information pages of the portfolio module (/api/getPortfolioPages).
 */
@Table(name = "PortfolioPages")
public class PortfolioPages extends Model {

    @Column(name = "pageID", unique = true) public int pageID;

    public static void handleMultiplePages(JsonArray array) {
        DatabaseManager.replaceModels(PortfolioPages.class, PortfolioPages::new, array);
    }
}
