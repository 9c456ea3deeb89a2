package hk.ralteto.schoolinkdev.models.portfolio;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * The school's portfolio setting, sent with its customer info: the module's menu name and whether
 * students see their service hour totals. The app keeps one row, the main customer's.
 */
@Table(name = "PortfolioSettings")
public class PortfolioSettings extends Model {

    @Column(name = "customerID") public int customerID;
    @Column(name = "serviceHourStatsShowToStudentsInApp") public boolean serviceHourStatsShowToStudentsInApp;
    @Column(name = "menuName") public String menuName;
    @Column(name = "menuNameChi") public String menuNameChi;
    @Column(name = "menuNameSChi") public String menuNameSChi;

    public static PortfolioSettings findByCustomer(int customerID) {
        // Null for a customer whose row isn't stored; only the main customer's row is.
        return new Select().from(PortfolioSettings.class).where("customerID = ?", customerID).executeSingle();
    }

    public static void updateObject(JsonObject data) {
        // The one stored row is reused whatever its customerID, so an update never adds a second
        // row.
        PortfolioSettings settings = new Select().from(PortfolioSettings.class).executeSingle();
        APIHelper.fillModel(settings != null ? settings : new PortfolioSettings(), data).save();
    }

    public String getMenuName() {
        return LanguageHelper.getLocalizedText(menuName, menuNameChi, menuNameSChi);
    }
}
