/*
 * Keeps the local ActiveAndroid table of message types in step with the server and reads it back,
 * filtered by enabled state and user type and sorted by sortOrder. handleJsonArray is the sync
 * entry point, and it runs in one transaction. It deletes local enabled types missing from the
 * server list, upserts every server entry, then removes stored messages whose type is no longer
 * present. Names are localized through LanguageHelper from three language columns.
 */
package hk.ralteto.schoolinkdev.models.message;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.models.AppUserTypes;

import java.util.ArrayList;
import java.util.List;

@Table(name = "MessageTypes")
public class MessageTypes extends Model {

    /**
     * Unique, so each server type maps to at most one row. handleJsonArray relies on this when it
     * looks a row up before saving.
     */
    @Column(name = "messageTypeID", unique=true)
    public int messageTypeID;

    @Column(name = "nameEng")
    public String nameEng;

    @Column(name = "nameChi")
    public String nameChi;

    @Column(name = "nameSChi")
    public String nameSChi;

    @Column(name = "categoryIcon")
    public String categoryIcon;

    @Column(name = "attachmentField")
    public boolean attachmentField;

    @Column(name = "linkField")
    public boolean linkField;

    @Column(name = "replyField")
    public boolean replyField;

    @Column(name = "sortOrder")
    public int sortOrder;

    @Column(name = "enabled")
    public boolean enabled;

    @Column(name = "showSenderName")
    public boolean showSenderName;

    @Column(name = "showGroups")
    public boolean showGroups;

    @Column(name = "enablePasswordValidation")
    public boolean enablePasswordValidation;

    @Column(name = "simpleReplyNameEng")
    public String simpleReplyNameEng;

    @Column(name = "simpleReplyNameChi")
    public String simpleReplyNameChi;

    @Column(name = "simpleReplyNameSChi")
    public String simpleReplyNameSChi;

    @Column(name = "userCanViewChildUserMessages")
    public boolean userCanViewChildUserMessages;

    @Column(name = "allowMarkAllRead")
    public boolean allowMarkAllRead;

    @Column(name = "enableGeneralReplyList")
    public boolean enableGeneralReplyList;


    /**
     * executeSingle returns null when no row matches, and callers must handle that.
     */
    public static MessageTypes findMessageType(int messageTypeID) {
        final MessageTypes messageType = new Select().from(MessageTypes.class)
                .where("messageTypeID = ?", messageTypeID)
                .executeSingle();
        return messageType;
    }

    public static List<MessageTypes> getAllMessageTypes() {
        // Only enabled types, ordered by sortOrder, with messageTypeID breaking ties.
        List messageTypes = new Select()
                .from(MessageTypes.class)
                .where("enabled = 1")
                .orderBy("sortOrder ASC, messageTypeID ASC")
                .execute();

        return messageTypes;
    }

    /**
     * messageTypeIDs is placed into the SQL text as is and must be a comma-separated list of
     * integers such as "1,4,9".
     */
    public static List<MessageTypes> getAllMessageTypesByAllUserType(String messageTypeIDs) {
        return new Select().from(MessageTypes.class)
                .where("enabled = 1 AND messageTypeID IN (" + messageTypeIDs + ")")
                .orderBy("sortOrder ASC, messageTypeID ASC")
                .execute();
    }

    public static List<MessageTypes> getAllMessageTypesByUserType(AppUserTypes appUserType) {
        return new Select().from(MessageTypes.class)
                .where("enabled = 1 AND messageTypeID IN (" + appUserType.messageTypes + ")")
                .orderBy("sortOrder ASC, messageTypeID ASC")
                .execute();
    }

    /**
     * Returns enabled types that allow viewing child users' messages and appear in either user
     * type's list. A type in both lists is returned once, since this is a single query joined with
     * OR.
     */
    public static List<MessageTypes> getAllMessageTypesByRelatedUserType(AppUserTypes appUserType1, AppUserTypes appUserType2) {
        return new Select().from(MessageTypes.class)
                .where("(enabled = 1 AND userCanViewChildUserMessages = 1 AND messageTypeID IN (" + appUserType1.messageTypes + ")) OR " +
                        "(enabled = 1 AND userCanViewChildUserMessages = 1 AND messageTypeID IN (" + appUserType2.messageTypes + "))")
                .orderBy("sortOrder ASC, messageTypeID ASC")
                .execute();
    }

    public static void handleJsonArray(JsonArray jsonArray) {
        // Only enabled local types are compared, so a disabled local type is never in deleteIDs.
        // It is still updated below if the server sends it.
        List<MessageTypes> messageTypeList = getAllMessageTypes();
        List<Integer> oldIDs = new ArrayList<Integer>();
        List<Integer> newIDs = new ArrayList<Integer>();
        List<Integer> deleteIDs = new ArrayList<Integer>();
        List<Integer> createIDs = new ArrayList<Integer>();

        for (MessageTypes messageType : messageTypeList) {
            oldIDs.add(messageType.messageTypeID);
            deleteIDs.add(messageType.messageTypeID);
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            int messageTypeID = jsonArray.get(i).getAsJsonObject().get("messageTypeID").getAsInt();
            newIDs.add(messageTypeID);
            createIDs.add(messageTypeID);
        }

        // Local {1,2,3} and server {2,3,4} give deleteIDs {1}. With an empty server list,
        // deleteIDs keeps every enabled local ID, so all of them are deleted.
        if (jsonArray.size() > 0) {
            deleteIDs.removeAll(newIDs);
            createIDs.removeAll(oldIDs);
        } else {
            createIDs.clear();
        }

        // do in transaction
        ActiveAndroid.beginTransaction();
        try {
            if (deleteIDs.size() > 0) {
                for (int j = 0; j < deleteIDs.size(); j++) {
                    new Delete().from(MessageTypes.class).where("messageTypeID = ?", deleteIDs.get(j)).execute();
                }
            }

            List<Integer> updateMany = new ArrayList<>(); // IDs of the saved message types
            for (int k = 0; k < jsonArray.size(); k++) {
                final JsonObject object = jsonArray.get(k).getAsJsonObject();

                // check if messageType is Exists
                MessageTypes e_messageType = new Select().from(MessageTypes.class).where("messageTypeID = ?", object.get("messageTypeID").getAsInt()).executeSingle();

                if (e_messageType == null) { // if it is new object
                    e_messageType = new MessageTypes();
                }

                // These keys are required. A missing one makes get return null and the chained
                // getter throw, which rolls back the whole sync.
                e_messageType.messageTypeID = object.get("messageTypeID").getAsInt();
                e_messageType.nameEng = object.get("nameEng").getAsString();
                e_messageType.nameChi = object.get("nameChi").getAsString();
                e_messageType.nameSChi = object.get("nameSChi").getAsString();
                e_messageType.categoryIcon = object.get("categoryIcon").getAsString();
                // Flags arrive as integers and are true only when exactly 1.
                e_messageType.attachmentField = object.get("attachmentField").getAsInt() == 1;
                e_messageType.linkField = object.get("linkField").getAsInt() == 1;
                e_messageType.replyField = object.get("replyField").getAsInt() == 1;
                e_messageType.sortOrder = object.get("sortOrder").getAsInt();
                e_messageType.enabled = object.get("enabled").getAsInt() == 1;
                e_messageType.showSenderName = object.get("showSenderName").getAsInt() == 1;
                e_messageType.showGroups = object.get("showGroups").getAsInt() == 1;
                e_messageType.enablePasswordValidation = object.get("enablePasswordValidation").getAsInt() == 1;
                e_messageType.simpleReplyNameEng = object.get("simpleReplyNameEng").getAsString();
                e_messageType.simpleReplyNameChi = object.get("simpleReplyNameChi").getAsString();
                e_messageType.simpleReplyNameSChi = object.get("simpleReplyNameSChi").getAsString();
                // These flags go through APIHelper.getIntOrZero instead of a direct read, and they
                // likewise count as true only when 1.
                e_messageType.userCanViewChildUserMessages = APIHelper.getIntOrZero(object.get("userCanViewChildUserMessages")) == 1;
                e_messageType.allowMarkAllRead = APIHelper.getIntOrZero(object.get("allowMarkAllRead")) == 1;
                e_messageType.enableGeneralReplyList = APIHelper.getIntOrZero(object.get("enableGeneralReplyList")) == 1;
                e_messageType.save();

                updateMany.add(e_messageType.messageTypeID);
            }

            // delete unknown messageTypes in Message
            if (updateMany.size() > 0) {
                // If types 2, 3 and 4 were saved, this deletes every Messages row whose
                // messageTypeID is not 2, 3 or 4. With no types saved, the else branch deletes
                // every message.
                String deleteStrs = TextUtils.join(",", updateMany);
                new Delete().from(Messages.class).where("messageTypeID NOT IN (" + deleteStrs + ")").execute();
            } else {
                new Delete().from(Messages.class).execute();
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

        oldIDs.clear();
        newIDs.clear();
        deleteIDs.clear();
        createIDs.clear();
    }

    /**
     * LanguageHelper picks among the English, Chinese and Simplified Chinese names, passed in that
     * order.
     */
    public String getName() {
        return LanguageHelper.getLocalizedText(this.nameEng, this.nameChi, this.nameSChi);
    }

    public String getSimpleReplyName() {
        return LanguageHelper.getLocalizedText(this.simpleReplyNameEng, this.simpleReplyNameChi, this.simpleReplyNameSChi);
    }
}
