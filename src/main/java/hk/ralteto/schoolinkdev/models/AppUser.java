/*
 * Caches the accounts known to the app in the ActiveAndroid table AppUsers: one default user
 * marked isDefault, plus related users. createOrUpdateUser upserts a row by userID from server
 * JSON. handleJSONArray syncs the related users against a full server list inside one transaction,
 * and it deletes rows the list no longer contains, along with their messages via Messages.
 * Permission checks such as canApplyLeave look up the AppUserTypes row matching userTypeID on each
 * call and return false when no such type is stored.
 */
package hk.ralteto.schoolinkdev.models;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

//=========================================================================
@Table(name = "AppUsers")
public class AppUser extends Model implements Serializable
{
	//=========Class Fields=======
	@Column(name="userID", unique = true)
	public int userID;

	@Column(name="userTypeID")
	public int userTypeID;

	@Column(name="username")
	public String username;

	@Column(name="nameEng")
	public String nameEng;

	@Column(name="nameSChi")
	public String nameSChi;

	@Column(name="nameChi")
	public String nameChi;

	@Column(name="preferredLanguage")
	public String preferredLanguage;

	@Column(name="hasNewGroupMessage")
	public boolean hasNewGroupMessage;

	@Column(name="isGuest")
	public boolean isGuest;

	@Column(name="isDefault")
	public boolean isDefault;

	@Column(name="userPic")
	public String userPic;

	@Column(name="apiToken")
	public String apiToken;
	//============================

	//=========Helper Methods=====
	public static int checkNewGroupMessage() {
		// Needs a default user row, because getDefaultUser returns null otherwise and the field
		// access then throws; the boolean is returned as 1 or 0.
		return AppUser.getDefaultUser().hasNewGroupMessage ? 1 : 0;
	}

	public static AppUser createOrUpdateUser(JsonObject data, boolean isDefaultUser) {
		// Looks up by userID so that a known account is updated in place instead of conflicting
		// with the unique userID column.
		AppUser user = new Select().from(AppUser.class).where("userID = ?", data.get("userID").getAsInt()).executeSingle();
		if (user == null) {
			user = new AppUser();
		}
		// userID, userTypeID, username, nameEng, preferredLanguage and isGuest are required: a
		// missing key or a JSON null makes the getAs call throw before save.
		user.userID = data.get("userID").getAsInt();
		user.userTypeID = data.get("userTypeID").getAsInt();
		user.username = data.get("username").getAsString();
		user.nameEng = data.get("nameEng").getAsString();
		// These nullable strings become empty strings when the value is JSON null, but the key
		// itself must still be present or isJsonNull is called on null.
		user.nameChi = data.get("nameChi").isJsonNull() ? "" : data.get("nameChi").getAsString();
		user.nameSChi = data.get("nameSChi").isJsonNull() ? "" : data.get("nameSChi").getAsString();
		user.preferredLanguage = data.get("preferredLanguage").getAsString();
		user.isGuest = data.get("isGuest").getAsInt() == 1;
		// isDefault is overwritten on every call, so passing the default user's data with false
		// would clear its default flag.
		user.isDefault = isDefaultUser;

		// hasNewGroupMessage only changes when the key is present; otherwise an existing row keeps
		// its stored value and a new row keeps false.
		if (data.has("hasNewGroupMessage")) {
			user.hasNewGroupMessage = data.get("hasNewGroupMessage").getAsInt() == 1;
		}
		user.userPic = data.get("userPic").isJsonNull() ? "" : data.get("userPic").getAsString();
        user.apiToken = data.get("apiToken").isJsonNull() ? "" : data.get("apiToken").getAsString();
		user.save();
		return user;
	}

	public static AppUser findUser(int userID) {
		return new Select().from(AppUser.class).where("userID = ?", Integer.valueOf(userID)).executeSingle();
	}

	public static List<AppUser> findUsers(String userIDs) {
		// userIDs is spliced straight into the SQL text, so it must be a comma-separated list of
		// integers such as "2,4".
		return new Select().from(AppUser.class).where("userID IN (" + userIDs + ")").execute();
	}

	public static List<AppUser> getAllUsers() {
		// Ordered by ascending local row id rather than by userID.
		return new Select().from(AppUser.class).orderBy("id ASC").execute();
	}

	public static AppUser getDefaultUser() {
		return new Select().from(AppUser.class).where("isDefault = ?", Integer.valueOf(1)).executeSingle();
	}

	public static List<AppUser> getRelatedUsers() {
		return new Select().from(AppUser.class).where("isDefault = ?", Integer.valueOf(0)).orderBy("id ASC").execute();
	}

	public static void handleJSONArray(JsonArray data) {
		// Only related users (isDefault = 0) are candidates for deletion, so the default user is
		// never removed here, even when the server list omits it.
		List<AppUser> localUsers = AppUser.getRelatedUsers();

		ArrayList<Integer> localUserIDs = new ArrayList<Integer>();
		ArrayList<Integer> jsonUserIDs = new ArrayList<Integer>();
		ArrayList<Integer> differenceIDs = new ArrayList<Integer>();
		ArrayList<Integer> addingIDs = new ArrayList<Integer>();

		for (AppUser user : localUsers) {
			localUserIDs.add(user.userID);
			differenceIDs.add(user.userID);
		}
		for (int i = 0; i < data.size(); i++) {
			int jsonUserID = data.get(i).getAsJsonObject().get("userID").getAsInt();
			jsonUserIDs.add(jsonUserID);
			addingIDs.add(jsonUserID);
		}
		// Example: local related IDs {2,3,4} and JSON IDs {1,3,5}, with default user 1.
		// differenceIDs becomes {2,4}, which are deleted with their messages, and addingIDs
		// becomes {5}. For an empty JSON array, differenceIDs keeps every related ID, so all
		// related users are deleted.
		if (data.size() > 0) {
			differenceIDs.removeAll(jsonUserIDs);
			addingIDs.removeAll(localUserIDs);
		} else {
			addingIDs.clear();
		}
		// Deletion and upserts share one transaction. Any exception skips
		// setTransactionSuccessful, so endTransaction rolls back every change; the exception is
		// printed and not rethrown.
		ActiveAndroid.beginTransaction();
		try {
			if (differenceIDs.size() > 0) {
				String userIDs = TextUtils.join(",", differenceIDs);
				new Delete().from(AppUser.class).where("userID IN (" + userIDs + ")").execute();
				Messages.removeAllUserMessages(userIDs);
			}
			// Looked up once, after the deletions; when data is non-empty a default user must
			// exist, since its userID is read in the loop.
			final AppUser defaultUser = AppUser.getDefaultUser();
			for (int i = 0; i < data.size(); i++) {
				// The entry matching the default user is saved with isDefault true, and every
				// other entry is saved as a related user, whether or not it already existed.
				if (data.get(i).getAsJsonObject().get("userID").getAsInt() == defaultUser.userID) {
					AppUser.updateDefaultUser(data.get(i).getAsJsonObject());
				} else {
					AppUser.createUser(data.get(i).getAsJsonObject());
				}
			}
			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ActiveAndroid.endTransaction();
		}
		localUserIDs.clear();
		jsonUserIDs.clear();
		differenceIDs.clear();
		addingIDs.clear();
	}

	public static boolean hasRelatedUsers() {
		// Runs the full related-user query just to test for at least one row.
		return AppUser.getRelatedUsers().size() > 0;
	}

	public static AppUser createUser(JsonObject data) throws JSONException {
		return AppUser.createOrUpdateUser(data, false);
	}

	public static void updateDefaultUser(JsonObject data) {
		AppUser.createOrUpdateUser(data, true);
	}

	public boolean canApplyLeave() {
		// Each permission check like this one runs one AppUserTypes query, and a user whose type
		// row is missing gets false.
		AppUserTypes userType = getUserType();
		return userType != null && userType.canApplyLeave;
	}

	public boolean canApplyPortfolio() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canApplyPortfolio;
	}

	public boolean canApplyTeacherLeave() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canApplyTeacherLeave;
	}

	public boolean canBookResources() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canBookResources;
	}

	public boolean canMakePayment() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canMakePayment;
	}

	public boolean canChangePassword() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canChangePassword;
	}

	public boolean canChatMessage() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canChatMessage;
	}

	public boolean canCreateContactRecord() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canCreateContactRecord;
	}

	public boolean canEnrollActivity() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canEnrollActivity;
	}

	public boolean canGroupMessage() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canGroupMessage;
	}

	public boolean canJoinParenting() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canJoinParenting;
	}

	public boolean canLogout() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canLogout;
	}

	public boolean canManageECA() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canManageECA;
	}

	public boolean canManageHomework() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canManageHomework;
	}

	public boolean canManagePortfolio() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canManagePortfolio;
	}

	public boolean canMarkAttendance() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canMarkAttendance;
	}

	public boolean canMarkEvaluation() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canMarkEvaluation;
	}

	public boolean canMarkStamp() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canMarkStamp;
	}

	public boolean canReplyMessage(int messageTypeID) {
		AppUserTypes userType = getUserType();
		// A non-null replyMessageTypes overrides canReplyMessage, and it is split on commas
		// without trimming. So "1,3" allows types 1 and 3, " 3" does not match 3, and an empty
		// string allows none. Only a null list falls back to the flag.
		if (userType != null && userType.replyMessageTypes != null) {
			List<String> messageTypeIDs = Arrays.asList(userType.replyMessageTypes.split(","));
			return messageTypeIDs.contains(Integer.toString(messageTypeID));
		} else {
			return userType != null && userType.canReplyMessage;
		}
	}

	public boolean canSendEmergency() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canSendEmergency;
	}

	public boolean canSendMessage() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canSendMessage;
	}

	public boolean canSubmitHomework() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canSubmitHomework;
	}

	public boolean canTakeAttendance() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canTakeAttendance;
	}

	public boolean canTakeCourse() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canTakeCourse;
	}

	public boolean canTakeStamp() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canTakeStamp;
	}

	public boolean canTeachCourse() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canTeachCourse;
	}

	public boolean canViewClassPayment() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canViewClassPayment;
	}

	public boolean canViewContactRecord() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canViewContactRecord;
	}

	public boolean canViewLeaveRecords() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canViewLeaveRecord;
	}

	public boolean canViewPortfolio() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.canViewPortfolio;
	}

	public boolean canViewStatus(int messageTypeID) {
		AppUserTypes userType = getUserType();
		// Same rule as canReplyMessage, using viewMessageTypes and canViewStatus.
		if (userType != null && userType.viewMessageTypes != null) {
			List<String> messageTypeIDs = Arrays.asList(userType.viewMessageTypes.split(","));
			return messageTypeIDs.contains(Integer.toString(messageTypeID));
		} else {
			return userType != null && userType.canViewStatus;
		}
	}

	public String getName() {
		return LanguageHelper.getLocalizedText(nameEng, nameChi, nameSChi);
	}

	public AppUserTypes getUserType() {
		// Not cached: every call queries AppUserTypes by typeID, returning null when no type row
		// matches.
		return new Select().from(AppUserTypes.class).where("typeID = ?", Integer.valueOf(userTypeID)).executeSingle();
	}

	public boolean hideUserTab() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.hideUserTab;
	}

	public boolean isReplyConfirm() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.isReplyConfirm;
	}

	public boolean showTypeInUserTab() {
		AppUserTypes userType = getUserType();
		return userType != null && userType.showTypeInUserTab;
	}
	//============================

	//========State Methods=======
	@Override
	public String toString() {
		// The user's display text is the localized name from getName.
		return getName();
	}
	//============================
}
//=========================================================================
