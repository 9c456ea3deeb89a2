/*
 * Stores app policies per user, each with localized title and content and an acceptance flag,
 * keyed by policyID plus userID. handlePolicy inserts or updates one server object for a user.
 * handleMultiplePolicies does the same for an array inside one transaction. findPolicies returns a
 * user's policies that are not yet accepted.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

@Table(name = "AppPolicy")
public class AppPolicy extends Model {

    /**
     * policyID and userID together identify a row, but no unique constraint is declared;
     * findPolicy returns a single match.
     */
    @Column(name = "policyID") public int policyID;
    @Column(name = "userID") public int userID;
    @Column(name = "title") public String title;
    @Column(name = "titleChi") public String titleChi;
    @Column(name = "titleSChi") public String titleSChi;
    @Column(name = "content") public String content;
    @Column(name = "contentChi") public String contentChi;
    @Column(name = "contentSChi") public String contentSChi;
    /**
     * handlePolicy never sets this, so new rows start false and appear in findPolicies, while
     * updated rows keep their stored value.
     */
    @Column(name = "isAccepted") public boolean isAccepted;

    public static AppPolicy findPolicy(int policyID, int userID) {
        return new Select().from(AppPolicy.class).where("policyID = ? AND userID = ?", policyID, userID).executeSingle();
    }

    public static List<AppPolicy> findPolicies(int userID) {
        // ActiveAndroid stores booleans as integers, so unaccepted rows match 0.
        return new Select().from(AppPolicy.class).where("isAccepted = 0 AND userID = ?", userID).execute();
    }

    public static void handlePolicy(JsonObject obj, int userID) {
        // Only policyID is required; any missing text field is stored as an empty string.
        int policyID = obj.get("policyID").getAsInt();
        AppPolicy policy = findPolicy(policyID, userID);

        if ( policy == null ) {
            policy = new AppPolicy();
            policy.policyID = policyID;
            policy.userID = userID;
        }

        policy.title = APIHelper.getStringOrEmpty(obj.get("title"));
        policy.titleChi = APIHelper.getStringOrEmpty(obj.get("titleChi"));
        policy.titleSChi = APIHelper.getStringOrEmpty(obj.get("titleSChi"));
        policy.content = APIHelper.getStringOrEmpty(obj.get("content"));
        policy.contentChi = APIHelper.getStringOrEmpty(obj.get("contentChi"));
        policy.contentSChi = APIHelper.getStringOrEmpty(obj.get("contentSChi"));

        policy.save();
    }

    /**
     * If any entry throws, the transaction is not marked successful, so none of this array's
     * policies are saved.
     */
    public static void handleMultiplePolicies(JsonArray array, int userID) {
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < array.size(); i++ ) {
                handlePolicy(array.get(i).getAsJsonObject(), userID);
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The text is chosen by LanguageHelper from the English, Traditional Chinese and Simplified
     * Chinese fields.
     */
    public String getContent() {
        return LanguageHelper.getLocalizedText(content, contentChi, contentSChi);
    }

    public String getTitle() {
        return LanguageHelper.getLocalizedText(title, titleChi, titleSChi);
    }
}
