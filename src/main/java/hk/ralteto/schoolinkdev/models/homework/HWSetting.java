package hk.ralteto.schoolinkdev.models.homework;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * The school's setting of the homework module (the "hwSetting" of the customer info): the name
 * it goes by. Like AppSetting, one row is kept, the signed-in school's.
 */
@Table(name = "HWSetting")
public class HWSetting extends Model {

    @Column(name = "customerID") public int customerID;
    @Column(name = "moduleName") public String moduleName;
    @Column(name = "moduleNameChi") public String moduleNameChi;
    @Column(name = "moduleNameSChi") public String moduleNameSChi;

    /** The stored setting; a blank one, named by nothing, while none is stored. */
    public static HWSetting hwSetting() {
        // Only one row is kept, so the first row is the school's.
        HWSetting setting = new Select().from(HWSetting.class).executeSingle();
        // Never null; a blank setting has all its names null.
        return setting != null ? setting : new HWSetting();
    }

    public static void updateObject(JsonObject data) {
        // Deleting before saving means only the new school's row remains, even after the school
        // changes.
        new Delete().from(HWSetting.class).execute();
        APIHelper.fillModel(new HWSetting(), data).save();
    }

    public String getName() {
        return LanguageHelper.getLocalizedText(moduleName, moduleNameChi, moduleNameSChi);
    }
}
