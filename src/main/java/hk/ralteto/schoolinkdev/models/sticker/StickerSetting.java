package hk.ralteto.schoolinkdev.models.sticker;

import com.activeandroid.Model;
import com.activeandroid.a_2;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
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

    public static StickerSetting findByCustomer(int customerId) {
        return a_2.c(StickerSetting.class).where("customerID = ?", customerId).executeSingle();
    }

    public static void updateObject(JsonObject jsonObject) {
        StickerSetting stickerSetting = new StickerSetting();
        stickerSetting.customerID = jsonObject.p("customerID").g();
        stickerSetting.moduleName = jsonObject.p("moduleName").k();
        stickerSetting.moduleNameChi =
                APIHelper.getStringOrEmpty(jsonObject.p("moduleNameChi"));
        stickerSetting.moduleNameSChi =
                APIHelper.getStringOrEmpty(jsonObject.p("moduleNameSChi"));
        new Delete().from(StickerSetting.class).where("customerID = ?", stickerSetting.customerID).execute();
        stickerSetting.save();
    }

    public String getMenuName() {
        return LanguageHelper.localize(moduleName, moduleNameChi, moduleNameSChi);
    }

}
