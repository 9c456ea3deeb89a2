/*
 * Stores the app's home-menu entries in the local MenuItems table and decides which ones a user
 * may see. handleJsonArray syncs the table with a server array inside one transaction: it deletes
 * rows whose itemID the server no longer sends, then inserts or updates each entry.
 * getAllMenuItems(customerInfo, currentUser) reads every row in sortOrder and keeps each one only
 * if the user's permissions, the customer's settings or related users allow its menuType. Types
 * with no rule are kept. For API-type items, getApiUrl builds the request URL from apiEndPoint, an
 * access token and per-user values named in apiParams.
 */
package hk.ralteto.schoolinkdev.models;

import app.wiring.ListStringHelper;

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
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "MenuItems")
public class AppMenuItems extends Model implements Serializable {

    /**
     * Codes stored in menuType; each code chooses which filtering rule getAllMenuItems applies.
     */
    public static final int TYPE_MESSAGE_TYPE = 0;
    public static final int TYPE_PAGE = 1;
    public static final int TYPE_PHOTO_ALBUM = 2;
    public static final int TYPE_LEAVE_APPLICATION = 3;
    public static final int TYPE_LEAVE_RECORDS = 4;
    public static final int TYPE_CALENDAR = 5;
    public static final int TYPE_CHAT = 6;
    public static final int TYPE_CONTACT = 7;
    public static final int TYPE_SPE = 8;
    public static final int TYPE_BOOKING = 9;
    public static final int TYPE_PORTFOLIO = 10;
    public static final int TYPE_SCHEDULE = 11;
    public static final int TYPE_EMERGENCY = 12;
    public static final int TYPE_ACTIVITY = 13;
    public static final int TYPE_ACCOUNT_BALANCE = 14;
    public static final int TYPE_STAMP = 15;
    public static final int TYPE_PARENTING = 16;
    public static final int TYPE_ECA = 17;
    public static final int TYPE_ATTENDANCE = 18;

    /**
     * API items are filtered by appUserFilter and opened through apiEndPoint.
     */
    public static final int TYPE_API = 100;

    /**
     * The server's ID, unique in the table; handleJsonArray matches rows by it to update in place
     * or delete.
     */
    @Column(name = "itemID", unique = true) public int itemID;
    @Column(name = "menuTitleEng") public String menuTitleEng;
    @Column(name = "menuTitleChi") public String menuTitleChi;
    @Column(name = "menuTitleSChi") public String menuTitleSChi;
    @Column(name = "menuType") public int menuType;
    /**
     * For TYPE_MESSAGE_TYPE this is matched against the user type's message types; for TYPE_PAGE
     * it is the page looked up with Pages.findPage.
     */
    @Column(name = "menuReferenceID") public int menuReferenceID;
    @Column(name = "menuBackgroundColor") public String menuBackgroundColor;
    @Column(name = "menuIcon") public String menuIcon;
    @Column(name = "sortOrder") public int sortOrder;
    /**
     * Read only for TYPE_API items, first as a condition for AppUserTypes.findByCondition, then as
     * a permission set for findByAllPermissions.
     */
    @Column(name = "appUserFilter") public String appUserFilter;
    @Column(name = "apiEndPoint") public String apiEndPoint;
    /**
     * Comma-separated parameter names expanded by getApiParamString.
     */
    @Column(name = "apiParams") public String apiParams;
    /**
     * Not written by handleJsonArray, so an updated row keeps its count and a new row starts at 0.
     */
    @Column(name = "notificationCount") public int notificationCount;

    /**
     * Drops every row of one type but applies no permission checks.
     */
    public static List<AppMenuItems> getAllMenuItems(int exceptType) {
        return new Select().from(AppMenuItems.class).where("menuType <> ?", exceptType).orderBy("sortOrder ASC").execute();
    }

    /**
     * Returns the stored items in sortOrder after applying one permission rule per menuType.
     * currentUser and customerInfo must be non-null.
     */
    public static List<AppMenuItems> getAllMenuItems(CustomerInfo customerInfo, AppUser currentUser) {
        List<AppMenuItems> items = new ArrayList<>();

        for ( AppMenuItems item : new Select().from(AppMenuItems.class).orderBy("sortOrder ASC").execute() ) {
            if ( item.menuType == TYPE_LEAVE_RECORDS ) {
                if ( currentUser.canViewLeaveRecords() ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_LEAVE_APPLICATION ) {
                if ( currentUser.canApplyLeave() ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_CHAT ) {
                if ( currentUser.canChatMessage() ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_MESSAGE_TYPE ) {
                // The user type's message types are wrapped in commas so each ID can be matched exactly
                if ( ListStringHelper.concat(new StringBuilder(","), currentUser.getUserType().messageTypes, ",")
                        .contains("," + item.menuReferenceID + ",") ) {
                    // Exact matching means a reference ID of 1 is not matched by a listed ID of
                    // 12.
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_CONTACT ) {
                // A contactModuleType of 0 shows the item to everyone. With 1, the user needs
                // create or view rights on contact records. Any other value hides it.
                if ( customerInfo.contactModuleType == 0 ) {
                    items.add(item);
                } else if ( customerInfo.contactModuleType == 1 ) {
                    if ( currentUser.canCreateContactRecord() ) {
                        items.add(item);
                    } else {
                        if ( currentUser.canViewContactRecord() ) {
                            items.add(item);
                        }
                    }
                }
            } else if ( item.menuType == TYPE_SPE ) {
                if ( currentUser.canMarkEvaluation() ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_BOOKING ) {
                if ( currentUser.canBookResources() ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_PORTFOLIO ) {
                // Type names are matched as lower-case substrings. Parents are gated by
                // portfolioShowToStudents, not a parent flag. Teachers are gated by
                // portfolioShowToTeachers. For example, "Parent" with portfolioShowToStudents
                // false is hidden; otherwise canViewPortfolio decides.
                if ( !((currentUser.getUserType().name.toLowerCase().contains("parent") && !customerInfo.portfolioShowToStudents) ||
                        (currentUser.getUserType().name.toLowerCase().contains("student") && !customerInfo.portfolioShowToStudents) ||
                        (currentUser.getUserType().name.toLowerCase().contains("teacher") && !customerInfo.portfolioShowToTeachers)) ) {
                    if ( currentUser.canViewPortfolio() ) {
                        items.add(item);
                    }
                }
            } else if ( item.menuType == TYPE_SCHEDULE ) {
                if ( currentUser.canTeachCourse() ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_EMERGENCY ) {
                if ( currentUser.canSendEmergency() ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_ACTIVITY ) {
                if ( currentUser.canEnrollActivity() ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_ACCOUNT_BALANCE ) {
                // The customer's flags hide the item from parent or student types before any
                // payment check is made.
                if ( (currentUser.getUserType().name.toLowerCase().contains("parent") && !customerInfo.paymentShowToParents) ||
                        (currentUser.getUserType().name.toLowerCase().contains("student") && !customerInfo.paymentShowToStudents) ) {
                    continue;
                }

                // Related users are queried for each item of this type; the item shows if the
                // current user or any related user can make payments.
                List<AppUser> relatedUsers = AppUser.getRelatedUsers();
                boolean relatedUserCanMakePayment = false;
                for ( int i = 0; i < relatedUsers.size(); i++ ) {
                    if ( relatedUsers.get(i).canMakePayment() ) {
                        relatedUserCanMakePayment = true;
                        break;
                    }
                }

                if ( !currentUser.canMakePayment() && !relatedUserCanMakePayment ) {
                    continue;
                }

                items.add(item);
            } else if ( item.menuType == TYPE_STAMP ) {
                // The flag here records whether any related user can take stamps; the current user
                // qualifies by taking or marking stamps.
                List<AppUser> relatedUsers = AppUser.getRelatedUsers();
                boolean relatedUserCanMakePayment = false;
                for ( int i = 0; i < relatedUsers.size(); i++ ) {
                    if ( relatedUsers.get(i).canTakeStamp() ) {
                        relatedUserCanMakePayment = true;
                        break;
                    }
                }

                if ( !currentUser.canTakeStamp() && !currentUser.canMarkStamp() && !relatedUserCanMakePayment ) {
                    continue;
                }

                items.add(item);
            } else if ( item.menuType == TYPE_PARENTING ) {
                if ( currentUser.canJoinParenting() ) {
                    ParentingSetting parentingSetting = ParentingSetting.findByCustomer(customerInfo.customerID);

                    // Users whose type is not a parent type always pass. Parents pass when the
                    // customer has no ParentingSetting or it has showToParents set.
                    if (( !currentUser.getUserType().name.toLowerCase().contains("parent") || parentingSetting == null || parentingSetting.showToParents )) {
                        items.add(item);
                    }
                }
            } else if ( item.menuType == TYPE_ECA ) {
                if ( currentUser.canManageECA() ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_ATTENDANCE ) {
                // Shown if the current user can mark attendance or any related user can take
                // attendance.
                List<AppUser> relatedUsers = AppUser.getRelatedUsers();
                boolean relatedUserCanMakePayment = false;
                for ( int i = 0; i < relatedUsers.size(); i++ ) {
                    if ( relatedUsers.get(i).canTakeAttendance() ) {
                        relatedUserCanMakePayment = true;
                        break;
                    }
                }

                if ( !currentUser.canMarkAttendance() && !relatedUserCanMakePayment ) {
                    continue;
                }

                items.add(item);
            } else if ( item.menuType == TYPE_API ) {
                boolean isPassed = false;

                try {
                    // An exception from the condition lookup is swallowed, so the permission
                    // lookup below still runs.
                    AppUserTypes type = AppUserTypes.findByCondition(item.appUserFilter);

                    if ( type != null ) {
                        if ( currentUser.userTypeID == type.typeID ) {
                            isPassed = true;
                        }
                    }
                } catch ( Exception e ) {
                    // fall back to the permission lookup below
                }

                if ( !isPassed ) {
                    // Passes only if the type found by either lookup is exactly the user's own
                    // type.
                    AppUserTypes type = AppUserTypes.findByAllPermissions(item.appUserFilter);
                    if ( type != null ) {
                        if ( currentUser.userTypeID == type.typeID ) {
                            isPassed = true;
                        }
                    }
                }

                if ( isPassed ) {
                    items.add(item);
                }
            } else if ( item.menuType == TYPE_PAGE ) {
                // A page item is kept only when its page is stored locally.
                Pages page = Pages.findPage(item.menuReferenceID);

                if ( page != null ) {
                    items.add(item);
                }
            } else {
                // Types with no rule, such as TYPE_PHOTO_ALBUM or TYPE_CALENDAR, are always shown.
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Excludes both leave types without any permission checks.
     */
    public static List<AppMenuItems> getAllMenuItemsButLeave() {
        return new Select().from(AppMenuItems.class)
                .where("menuType <> ? AND menuType <> ?", AppMenuItems.TYPE_LEAVE_APPLICATION, AppMenuItems.TYPE_LEAVE_RECORDS)
                .orderBy("sortOrder ASC")
                .execute();
    }

    public String getMenuTitle() {
        return LanguageHelper.getLocalizedText(menuTitleEng, menuTitleChi, menuTitleSChi);
    }

    /**
     * Each name in apiParams becomes "&name=value": "username" takes user.username and any other
     * name takes user.userID. For example, "username,sid" for user u1 with ID 42 gives
     * "&username=u1&sid=42". With an empty apiParams, the split yields one empty name, giving "&="
     * followed by the user ID.
     */
    public String getApiParamString(AppUser user) {
        StringBuilder builder = new StringBuilder();
        String[] params = apiParams.split(",");

        for ( String i : params ) {
            if ( i.equals("username") ) {
                builder.append(ListStringHelper.builderOf("&", i, "=").append(user.username).toString());
            } else {
                builder.append(ListStringHelper.builderOf("&", i, "=").append(user.userID).toString());
            }
        }

        return builder.toString();
    }

    /**
     * apiEndPoint is assumed to have no query string of its own, since "?access_token=" is always
     * appended.
     */
    public String getApiUrl(String accessToken, AppUser user) {
        String params = getApiParamString(user);

        if ( apiEndPoint.contains("#") ) {
            String[] url = apiEndPoint.split("#", -1);
            // A fragment is kept after the query; for "a#b" this gives
            // "a?access_token=T&...&...=...#b". Only the first two parts of the split are used.
            return url[0] + "?access_token=" + accessToken + params + "#" + url[1];
        }

        // For "/menu" with token T and apiParams "sid", this gives "/menu?access_token=T&sid=42".
        return apiEndPoint + "?access_token=" + accessToken + params;
    }

    public boolean isExternalURL() {
        return apiEndPoint.startsWith("http://") || apiEndPoint.startsWith("https://");
    }

    /**
     * Every array element must carry itemID, menuTitleEng, menuType, menuIcon and sortOrder; a
     * missing one throws inside the transaction.
     */
    public static void handleJsonArray(JsonArray jsonArray) {
        List<AppMenuItems> items = new Select().from(AppMenuItems.class).orderBy("sortOrder ASC").execute();
        ArrayList<Integer> lastMenuIDs = new ArrayList<>();
        ArrayList<Integer> menuIDs = new ArrayList<>();
        ArrayList<Integer> diffMenuIDs = new ArrayList<>();
        ArrayList<Integer> diffIconIDs = new ArrayList<>();

        // Get Last Menu Items
        for ( AppMenuItems item : items ) {
            // Both lists start as the stored IDs; diffMenuIDs is later reduced to the IDs to
            // delete.
            lastMenuIDs.add(item.itemID);
            diffMenuIDs.add(item.itemID);
        }

        // Get New Menu IDs
        for ( int i = 0; i < jsonArray.size(); i++ ) {
            int id = jsonArray.get(i).getAsJsonObject().get("itemID").getAsInt();
            menuIDs.add(id);
            diffIconIDs.add(id);
        }

        // Find Diff
        if ( jsonArray.size() > 0 ) {
            // With stored IDs [1,2,3] and server IDs [2,3,4], diffMenuIDs becomes [1] and
            // diffIconIDs becomes [4].
            diffMenuIDs.removeAll(menuIDs);
            diffIconIDs.removeAll(lastMenuIDs);
        } else {
            // An empty array leaves diffMenuIDs holding every stored ID, so all rows are deleted
            // below.
            diffIconIDs.clear();
        }

        // If any step throws, the transaction is not marked successful, so endTransaction rolls
        // back every delete and save from this call.
        ActiveAndroid.beginTransaction();
        try {
            if ( diffMenuIDs.size() > 0 ) {
                for ( int i = 0; i < diffMenuIDs.size(); i++ ) {
                    new Delete().from(AppMenuItems.class).where("itemID = ?", diffMenuIDs.get(i)).execute();
                }
            }

            for ( int i = 0; i < jsonArray.size(); i++ ) {
                JsonObject obj = jsonArray.get(i).getAsJsonObject();
                // Looking up by itemID updates the existing row in place, keeping fields the
                // server does not send.
                AppMenuItems menuItem = new Select().from(AppMenuItems.class).where("itemID = ?", obj.get("itemID").getAsInt()).executeSingle();

                if ( menuItem == null ) {
                    menuItem = new AppMenuItems();
                    menuItem.itemID = obj.get("itemID").getAsInt();
                }

                // menuTitleEng, menuType, menuIcon, itemID and sortOrder are read without the
                // OrEmpty/OrZero helpers and must be present; the rest may be absent.
                menuItem.menuTitleEng = obj.get("menuTitleEng").getAsString();
                menuItem.menuTitleChi = APIHelper.getStringOrEmpty(obj.get("menuTitleChi"));
                menuItem.menuTitleSChi = APIHelper.getStringOrEmpty(obj.get("menuTitleSChi"));
                menuItem.menuType = obj.get("menuType").getAsInt();
                menuItem.menuReferenceID = APIHelper.getIntOrZero(obj.get("menuReferenceID"));
                menuItem.menuBackgroundColor = APIHelper.getStringOrEmpty(obj.get("menuBackgroundColor"));
                menuItem.menuIcon = obj.get("menuIcon").getAsString();
                menuItem.sortOrder = obj.get("sortOrder").getAsInt();

                menuItem.appUserFilter = APIHelper.getStringOrEmpty(obj.get("appUserFilter"));
                menuItem.apiEndPoint = APIHelper.getStringOrEmpty(obj.get("apiEndPoint"));
                menuItem.apiParams = APIHelper.getStringOrEmpty(obj.get("apiParams"));

                menuItem.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // The lists are local, so clearing them does not affect the stored rows.
        lastMenuIDs.clear();
        menuIDs.clear();
        diffMenuIDs.clear();
        diffIconIDs.clear();
    }

}
