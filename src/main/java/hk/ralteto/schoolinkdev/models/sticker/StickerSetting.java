/*
 * Keeps one sticker module setting per customer in a local ActiveAndroid table. updateObject
 * builds a setting from a JSON object and replaces whatever rows that customer had. findByCustomer
 * reads the setting back, and getMenuName picks the display name through LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.sticker;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "StickerSetting")
public class StickerSetting extends Model implements Serializable {

    @Column(name = "customerID")
    public int customerID = 0;

    @Column(name = "moduleName")
    public String moduleName;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    public StickerSetting () {

    }

    /**
     * executeSingle gives the first matching row, or null when the customer has none.
     */
    public static StickerSetting findByCustomer(int customerId) {
        return new Select().from(StickerSetting.class).where("customerID = ?", customerId).executeSingle();
    }

    public static void updateObject(JsonObject jsonObject) {
        StickerSetting stickerSetting = new StickerSetting();
        // customerID and moduleName must be present: for a missing key get returns null and the
        // getAs call fails before anything is deleted.
        stickerSetting.customerID = jsonObject.get("customerID").getAsInt();
        stickerSetting.moduleName = jsonObject.get("moduleName").getAsString();
        stickerSetting.moduleNameChi =
                APIHelper.getStringOrEmpty(jsonObject.get("moduleNameChi"));
        stickerSetting.moduleNameSChi =
                APIHelper.getStringOrEmpty(jsonObject.get("moduleNameSChi"));
        // Deleting before saving clears the old rows for this customer without touching the new
        // object, which has no row yet; the other order would delete it.
        new Delete().from(StickerSetting.class).where("customerID = ?", stickerSetting.customerID).execute();
        stickerSetting.save();
    }

    public String getMenuName() {
        return LanguageHelper.getLocalizedText(moduleName, moduleNameChi, moduleNameSChi);
    }

}
