package hk.ralteto.schoolinkdev.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;

import org.json.JSONException;

/**
 * A school (customer) and its settings, as /api/getCustomerInfo sends them. The main customer has
 * parentCustomerID 0; its sub-customers (schools of the same group) point at it.
 */
@Table(name = "CustomerInfo")
public class CustomerInfo extends Model {

    @Column(name = "customerID", unique = true) public int customerID;
    @Column(name = "parentCustomerID") public int parentCustomerID;
    @Column(name = "nameEng") public String nameEng;
    @Column(name = "nameChi") public String nameChi;
    @Column(name = "nameSChi") public String nameSChi;
    @Column(name = "domainName") public String domainName;
    @Column(name = "loginPageType") public int loginPageType;
    @Column(name = "androidPopupFeature") public boolean androidPopupFeature;
    @Column(name = "showAppPolicy") public boolean showAppPolicy;
    @Column(name = "contactModuleType") public int contactModuleType;
    @Column(name = "portfolioShowToStudents") public boolean portfolioShowToStudents;
    @Column(name = "portfolioShowToTeachers") public boolean portfolioShowToTeachers;
    @Column(name = "paymentShowToParents") public boolean paymentShowToParents;
    @Column(name = "paymentShowToStudents") public boolean paymentShowToStudents;
    @Column(name = "displayStudentLearningLogs") public boolean displayStudentLearningLogs;
    @Column(name = "portfolioCreateActivityShowToStudentsInApp") public boolean portfolioCreateActivityShowToStudentsInApp;
    @Column(name = "portfolioStudentDescriptionsShowToStudentsInApp") public boolean portfolioStudentDescriptionsShowToStudentsInApp;
    @Column(name = "portfolioStudentDescriptionsEngShowToStudentsInApp") public boolean portfolioStudentDescriptionsEngShowToStudentsInApp;
    @Column(name = "customerLogo") public String customerLogo;
    @Column(name = "loginPageColor") public String loginPageColor;
    @Column(name = "forgetPasswordDeliveryChannel") public String forgetPasswordDeliveryChannel;
    @Column(name = "calendarType") public String calendarType;
    @Column(name = "calendarContent") public String calendarContent;
    @Column(name = "albumShowFoldersInApp") public boolean albumShowFoldersInApp;
    @Column(name = "isDefaultLandingPage") public boolean isDefaultLandingPage;
    @Column(name = "showRalteToLogo") public boolean showRalteToLogo;
    @Column(name = "showAboutButtonInApp") public boolean showAboutButtonInApp;
    @Column(name = "hasChatModule") public boolean hasChatModule;
    @Column(name = "hasCourseActivityModule") public boolean hasCourseActivityModule;
    /** A reply is confirmed (with the password where the user type asks for it) before it is sent. */
    @Column(name = "replyMessageConfirm") public boolean replyMessageConfirm;
    /** Every chat user may create chat groups, not only chat administrators. */
    @Column(name = "allowCreateGroup") public boolean allowCreateGroup;

    /**
     * The customer selected with setDefaultCustomerID, or the main customer while none is
     * selected; null before any customer info is stored.
     */
    public static CustomerInfo getDefaultCustomer(Context context) {
        // 0 means none is selected. A selected ID whose row has since been deleted gives null, not
        // the main customer.
        int customerID = PreferenceHelper.getSharedPreferences(context).getInt("customerID", 0);
        if (customerID != 0) {
            return new Select().from(CustomerInfo.class).where("customerID = ?", customerID).executeSingle();
        }
        // With several main customers, the lowest local id wins, which is the first one stored.
        return new Select().from(CustomerInfo.class).where("parentCustomerID = ?", 0).orderBy("id ASC").executeSingle();
    }

    /** Selects the customer whose domain the app talks to (APIHelper.getApiDomain); 0 clears it. */
    public static void setDefaultCustomerID(Context context, int customerID) {
        // apply writes to disk later, but getDefaultCustomer reads the new value at once from
        // memory.
        PreferenceHelper.getSharedPreferences(context).edit().putInt("customerID", customerID).apply();
    }

    /** Inserts or updates the customer of the JSON object, keyed by its customerID. */
    public static CustomerInfo saveCustomerInfo(JsonObject data, int parentCustomerID) throws JSONException {
        // An object without customerID throws a NullPointerException here, before anything is
        // saved.
        CustomerInfo customerInfo = new Select().from(CustomerInfo.class)
                .where("customerID = ?", data.get("customerID").getAsInt()).executeSingle();
        if (customerInfo == null) {
            customerInfo = new CustomerInfo();
        }
        APIHelper.fillModel(customerInfo, data);
        // The argument overrides any parentCustomerID in the JSON, and it also decides below
        // whether the settings are applied; a sub-customer's settings are ignored.
        customerInfo.parentCustomerID = parentCustomerID;
        // The customer is saved before the settings, so a failure in one of them still leaves the
        // customer stored.
        customerInfo.save();
        // The main customer's booking, portfolio and homework settings are the app's one row of each.
        if (parentCustomerID == 0 && data.has("bookingSettings")) {
            BookingSettings.updateObject(data.getAsJsonObject("bookingSettings"));
        }
        if (parentCustomerID == 0 && data.has("portfolioSettings")) {
            PortfolioSettings.updateObject(data.getAsJsonObject("portfolioSettings"));
        }
        if (parentCustomerID == 0 && data.has("hwSetting")) {
            HWSetting.updateObject(data.getAsJsonObject("hwSetting"));
        }
        // The main customer's app setting (colours, home grid, watermark) is the app's one setting row.
        if (parentCustomerID == 0 && data.has("appSetting")) {
            AppSetting.updateObject(data.getAsJsonObject("appSetting"));
        }
        return customerInfo;
    }

    public static void clearSubCustomers(int parentCustomerID) {
        // Passing 0 deletes every main customer, since main customers have parentCustomerID 0.
        new Delete().from(CustomerInfo.class).where("parentCustomerID = ?", parentCustomerID).execute();
    }

    public String getName() {
        return LanguageHelper.getLocalizedText(nameEng, nameChi, nameSChi);
    }

    /** The school lands on the message home (MainFragment) instead of the home grid. */
    public boolean isDefaultLandingPage() {
        return isDefaultLandingPage;
    }

    public boolean hasChatModule() {
        return hasChatModule;
    }

    public boolean hasCourseActivityModule() {
        return hasCourseActivityModule;
    }
}
