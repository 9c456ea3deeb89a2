/*
 * Stores the school's user types from the server, one row per typeID, with each permission held as
 * a boolean column. Lists are merged in by upsert instead of replacing the table, so rows from
 * earlier lists survive. Lookups take either a raw SQL condition or a comma list of field names.
 * In the second case each name is first checked by reflection to be a public boolean field of this
 * class, and only then does it become a bound AND clause.
 */
package hk.ralteto.schoolinkdev.models;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A user type of the school (parent, student, teacher ...) with the permissions of its users.
 * messageTypes, replyMessageTypes and viewMessageTypes are comma lists of message type IDs.
 */
@Table(name = "AppUserTypes")
public class AppUserTypes extends Model {

    /**
     * The upsert key of handleJSONArray; the unique column makes the database reject a second row
     * with the same typeID instead of storing a duplicate.
     */
    @Column(name = "typeID", unique = true) public int typeID;
    @Column(name = "name") public String name;
    @Column(name = "messageTypes") public String messageTypes;
    @Column(name = "replyMessageTypes") public String replyMessageTypes;
    @Column(name = "viewMessageTypes") public String viewMessageTypes;
    /**
     * ActiveAndroid stores these booleans as integers 0 and 1, which is why findByAllPermissions
     * matches each one against 1. Its check also needs every such field to be public and boolean,
     * with a column name equal to the field name.
     */
    @Column(name = "canApplyLeave") public boolean canApplyLeave;
    @Column(name = "canApplyPortfolio") public boolean canApplyPortfolio;
    @Column(name = "canApplyTeacherLeave") public boolean canApplyTeacherLeave;
    @Column(name = "canBookResources") public boolean canBookResources;
    @Column(name = "canMakePayment") public boolean canMakePayment;
    @Column(name = "canChangePassword") public boolean canChangePassword;
    @Column(name = "canChatMessage") public boolean canChatMessage;
    @Column(name = "canCreateContactRecord") public boolean canCreateContactRecord;
    @Column(name = "canEnrollActivity") public boolean canEnrollActivity;
    @Column(name = "canGroupMessage") public boolean canGroupMessage;
    @Column(name = "canJoinParenting") public boolean canJoinParenting;
    @Column(name = "canLogout") public boolean canLogout;
    @Column(name = "canManageECA") public boolean canManageECA;
    @Column(name = "canManageHomework") public boolean canManageHomework;
    @Column(name = "canManagePortfolio") public boolean canManagePortfolio;
    @Column(name = "canMarkAttendance") public boolean canMarkAttendance;
    @Column(name = "canMarkEvaluation") public boolean canMarkEvaluation;
    @Column(name = "canMarkStamp") public boolean canMarkStamp;
    @Column(name = "canReplyMessage") public boolean canReplyMessage;
    @Column(name = "canSendEmergency") public boolean canSendEmergency;
    @Column(name = "canSendMessage") public boolean canSendMessage;
    @Column(name = "canSubmitHomework") public boolean canSubmitHomework;
    @Column(name = "canTakeAttendance") public boolean canTakeAttendance;
    @Column(name = "canTakeCourse") public boolean canTakeCourse;
    @Column(name = "canTakeStamp") public boolean canTakeStamp;
    @Column(name = "canTeachCourse") public boolean canTeachCourse;
    @Column(name = "canViewClassPayment") public boolean canViewClassPayment;
    @Column(name = "canViewContactRecord") public boolean canViewContactRecord;
    @Column(name = "canViewLeaveRecord") public boolean canViewLeaveRecord;
    @Column(name = "canViewPortfolio") public boolean canViewPortfolio;
    @Column(name = "canViewStatus") public boolean canViewStatus;
    /**
     * These three are boolean columns like the permissions, so findByAllPermissions accepts them
     * as well.
     */
    @Column(name = "hideUserTab") public boolean hideUserTab;
    @Column(name = "isReplyConfirm") public boolean isReplyConfirm;
    @Column(name = "showTypeInUserTab") public boolean showTypeInUserTab;

    /**
     * Inserts or updates each type of the list, keyed by typeID; the main customer and each
     * sub-customer send their own lists, so types missing from one list are kept.
     */
    public static void handleJSONArray(Context context, JsonArray array) {
        // A single transaction groups all the lookups and saves, so a failure on any element rolls
        // back the whole list.
        ActiveAndroid.beginTransaction();
        try {
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                // The existing row is looked up first so that save updates it in place; an object
                // without "typeID" throws here, and the catch then abandons the list.
                AppUserTypes type = new Select().from(AppUserTypes.class)
                        .where("typeID = ?", object.get("typeID").getAsInt()).executeSingle();
                APIHelper.fillModel(type != null ? type : new AppUserTypes(), object).save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is only printed, and the list stays unsaved.
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The first type matching an SQL condition on this table, e.g. "typeID = 3"; a filter that is
     * no condition throws.
     */
    public static AppUserTypes findByCondition(String condition) {
        // The string is used as the WHERE clause as it stands, with no bound arguments; the result
        // is null when no row matches.
        return new Select().from(AppUserTypes.class).where(condition).executeSingle();
    }

    /**
     * The first type that has every permission of a comma list such as
     * "canSendMessage,canChatMessage"; null when the list names anything but permissions.
     */
    public static AppUserTypes findByAllPermissions(String permissions) {
        // A null or blank list returns null before any query is built.
        if (permissions == null || permissions.trim().isEmpty()) {
            return null;
        }
        List<String> clauses = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // For "canSendMessage, canChatMessage" the names are "canSendMessage" and "canChatMessage"
        // after trimming. An empty item, as in "a,,b", becomes "" and makes getField throw, so the
        // method returns null.
        for (String permission : permissions.split(",")) {
            String name = permission.trim();
            try {
                // getField finds only public fields, inherited ones included. A name such as
                // "typeID" (int) or "name" (String) fails this type test and returns null, so only
                // checked boolean field names ever reach the SQL text.
                if (AppUserTypes.class.getField(name).getType() != boolean.class) {
                    return null;
                }
            } catch (NoSuchFieldException e) {
                return null;
            }
            clauses.add(name + " = ?");
            // The number 1 is how a true boolean column is stored.
            values.add(1);
        }
        // For "canSendMessage,canChatMessage" the query becomes "canSendMessage = ? AND
        // canChatMessage = ?" with arguments [1, 1]. The result is the first matching row in query
        // order, or null when there is none.
        return new Select().from(AppUserTypes.class).where(String.join(" AND ", clauses), values.toArray()).executeSingle();
    }

    public String getName() {
        return name;
    }
}
