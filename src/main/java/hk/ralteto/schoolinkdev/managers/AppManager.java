/*
 * Wraps the app's server endpoints in static methods that each build request parameters, send them
 * through APIHttpClient or RestClient, and react in an asynchronous FutureCallback. Some methods
 * hand the parsed response to model classes (menus, pages, message types, users, customer info,
 * messages, courses, semesters, policies) to be stored. Others pass the response's "data" element
 * straight to a GetJsonCallback, leaving interpretation to the caller. Many calls take the user ID
 * from AppUser.getDefaultUser(), so a default user must already be stored for those to send
 * anything. The methods also share state through SharedPreferences keys ("udid",
 * "notificationPopup", "notificationSound", "notificationVibration") and through
 * application.customerInfo. The policy dialogs run as a chain of HtmlDialogFragment instances that
 * share one static listener.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaredrummler.android.device.DeviceName;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.Courses;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialog;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogFragment;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.FormBody;

import org.json.JSONException;

/**
 * Holds no instance state: every member is a static method or a nested callback interface, so all
 * coordination between calls goes through stored models, preferences and the application object
 * passed in.
 */
public class AppManager {

    /**
     * Signals the end of a request that stores its result itself. Which error paths reach
     * onFailure differs per method: some methods call neither callback on certain failures, so
     * callers should not rely on one of the two always firing.
     */
    public interface CompletionCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Fired by getMessageTypes and getRelatedUsers only when the number of stored items differs
     * from the number received, not when item contents change.
     */
    public interface UpdateCallback {
        void onChanged();
    }

    /**
     * Adds a third outcome used by getUserInfo, which calls onUserNotFound only when the request
     * fails with status 404; onFailure is never invoked there.
     */
    public interface GetUserInfoCallback extends CompletionCallback {
        void onUserNotFound();
    }

    /**
     * Carries raw JSON back to the caller. Most methods deliver onSuccess(null) when the server
     * answers without success, so a null argument means "no data", while onError is kept for
     * transport exceptions and, in some methods, parse exceptions.
     */
    public interface GetJsonCallback {
        void onSuccess(JsonElement data);
        void onError(Exception e);
    }

    /**
     * getAppMenuItems
     * Retrieve the appropriate menu items for this app
     * @param callback the callback to call after the menu items are retrieved
     */
    public static void getAppMenuItems(CompletionCallback callback) {
        // Path passed to RestClient rather than APIHttpClient, so the response is expected to wrap
        // results as data.appMenuItems.
        String url = "/rest/appMenuItems";

        RestClient.getRestJsonObject(url, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                // The client is expected to deliver a JsonObject here; any other type would throw
                // a ClassCastException outside the try block below.
                JsonObject json = (JsonObject) data;

                try {

                    // When success is false the stored menu items are left as they were, yet
                    // onSuccess is still called below, so success here only means the response was
                    // read without an exception.
                    if (json.get("success").getAsBoolean()) {
                        // A missing "data" or "appMenuItems" key throws inside the try, which
                        // turns the whole call into onFailure.
                        JsonArray items = json
                                .get("data").getAsJsonObject()
                                .get("appMenuItems").getAsJsonArray();

                        // Parse the items
                        AppMenuItems.handleJsonArray(items);
                    }


                    // Sits inside the try, so an exception thrown by the caller's onSuccess is
                    // caught below and results in an onFailure call as well.
                    callback.onSuccess();

                } catch (Exception e) {
                    callback.onFailure();
                }

            }

            @Override
            public void onException(int statusCode, Exception e) {

                e.printStackTrace();
                // Transport-level errors are logged and reported as failure; callback must be
                // non-null here because it is not checked.
                callback.onFailure();
            }

        });
    }

    /**
     * getMobileSideMenu
     * Retrieve the appropriate side menu items for this app
     * @param callback the callback to call after the side menu items are retrieved
     */
    public static void getMobileSideMenu(CompletionCallback callback) {

        // Requires a stored default user: user.userID is read without a null check.
        AppUser user = AppUser.getDefaultUser();
        // Params
        FormBody.Builder builder = new FormBody.Builder();
        // Sent as a form field in the POST body, unlike getPages which puts the user ID in the
        // query string.
        builder.add("userID", Integer.toString(user.userID));

        APIHttpClient.post("/api/getMobileSideMenu", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                try {

                    // Unlike the menu-items response, "data" here is the array itself rather than
                    // an object holding one.
                    if (json.get("success").getAsBoolean()) {

                        JsonArray items = json.getAsJsonArray("data");

                        // Parse the items
                        MobileSideMenu.handleJsonArray(items);
                    }

                    // Reached both when success is true and when it is false; only a parse
                    // exception inside the try produces onFailure.
                    callback.onSuccess();

                } catch (Exception e) {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /**
     * Requests the startup pages without any user parameter; callback may be null, in which case
     * the results are only stored.
     */
    public static void getStartupPages(CompletionCallback callback) {

        APIHttpClient.getJsonObject("/api/getStartupPages", new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                // Only a 200 response is parsed; any other status still ends in onSuccess with the
                // stored pages unchanged.
                if (statusCode == 200) {
                    JsonArray dataArray = json.get("data").getAsJsonArray();
                    StartupPage.handleMultiplePages(dataArray);
                }

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {

                e.printStackTrace();

                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Loads pages for the default user when one exists, or the unfiltered set otherwise; callback
     * may be null.
     */
    public static void getPages(CompletionCallback callback) {

        AppUser user = AppUser.getDefaultUser();

        String url = "/api/getPages";

        if (user != null) {
            // For example, a default user with ID 42 yields "/api/getPages?userID=42"; with no
            // default user the bare path is requested.
            url += "?userID=" + user.userID;
        }

        APIHttpClient.getJsonObject(url, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                // A non-200 status skips parsing but still reports onSuccess, matching
                // getStartupPages.
                if (statusCode == 200) {
                    JsonArray dataArray = json.get("data").getAsJsonArray();
                    Pages.handleMultiplePages(dataArray);
                }

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {

                e.printStackTrace();

                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Stores the message types and calls onChanged when the count differs; errors are only logged
     * and callback may be null.
     */
    public static void getMessageTypes(UpdateCallback callback) {

        APIHttpClient.getJsonObject("/api/getMessageTypes", new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonArray items = ((JsonObject) data).get("data").getAsJsonArray();

                // Read before handleJsonArray runs so the comparison is against the state stored
                // before this response.
                int oldItemSize = MessageTypes.getAllMessageTypes().size();
                int newItemSize = items.size();
                // Detection is by count only: 5 stored and 5 received with different names reports
                // no change, while 5 stored and 6 received calls onChanged.
                boolean changed = (oldItemSize != newItemSize);

                MessageTypes.handleJsonArray(items);

                if (changed == true) {
                    if (callback != null) {
                        callback.onChanged();
                    }
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // No callback fires on failure, so a caller waiting for onChanged gets no signal
                // that the request failed.
                e.printStackTrace();
            }
        });
    }

    /**
     * getRelatedUsers
     * Retrieve related users of this default user
     * @param callback the callback to call when the request completes
     */
    public static void getRelatedUsers(CompletionCallback callback, UpdateCallback updateCallback) {

        // Without a default user the method returns at once and neither callback is ever called.
        AppUser user = AppUser.getDefaultUser();

        if (user == null) {
            return;
        }

        Map<String, String> params = new WeakHashMap<String, String>();
        params.put("userID", Integer.toString(user.userID));

        // Both callback and updateCallback must be non-null whenever a response can arrive, since
        // neither is null-checked below.
        APIHttpClient.post("/api/getRelatedUsers", params, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                // Check how many users remaining
                List<AppUser> prevUsers = AppUser.getRelatedUsers();

                JsonArray dataArray = json.getAsJsonArray("data");
                int newItemSize = dataArray.size();

                // For example, 2 related users stored and 3 received makes changed true; 2 and 2
                // leaves it false even if the users differ.
                boolean changed = newItemSize != prevUsers.size();

                AppUser.handleJSONArray(dataArray);

                if (changed) {
                    // Fires before onSuccess, so a caller reacting to both sees the change notice
                    // first.
                    updateCallback.onChanged();
                }

                callback.onSuccess();
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /**
     * getUserInfo
     * Retrieve user info of this default user
     * @param callback the callback to call on success or if the user is not found
     */
    public static void getUserInfo(GetUserInfoCallback callback) {

        // Refreshes the stored default user from the server; without a default user it returns and
        // calls nothing.
        AppUser user = AppUser.getDefaultUser();

        if (user == null) {
            return;
        }

        Map<String, String> params = new WeakHashMap<String, String>();
        params.put("userID", Integer.toString(user.userID));

        APIHttpClient.post("/api/getUserInfo", params, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                // A response with any status other than 200 triggers no callback at all.
                if (statusCode == 200) {

                    JsonObject dataObject = (JsonObject) data;

                    // Only the "data" object is handed on; the rest of the envelope, including the
                    // success flag, is not inspected.
                    AppUser.updateDefaultUser(dataObject.getAsJsonObject("data"));
                    callback.onSuccess();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // Only 404 maps to onUserNotFound; other failures are dropped silently and
                // onFailure is never used by this method.
                if (statusCode == 404) {
                    callback.onUserNotFound();
                }
            }
        });
    }

    /**
     * Stores the main customer, its sub-customers and their user types in one database
     * transaction, then derives the popup preference and the notification channel from the result.
     */
    public static void getCustomerInfo(SchooLinkApplication application, CompletionCallback callback) {

        APIHttpClient.getJsonObject("/api/getCustomerInfo", new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject json = (JsonObject) data;

                // Groups every save below into one ActiveAndroid transaction, so the customer rows
                // either all commit together or none do.
                ActiveAndroid.beginTransaction();
                try {
                    // Get the data
                    JsonObject dataObject = json.get("data").getAsJsonObject();

                    // Get the main customerInfo
                    CustomerInfo mainCustomerInfo = CustomerInfo.saveCustomerInfo(dataObject, 0);
                    // User types are stored per customer, first for the main customer and then for
                    // each sub-customer in the loop.
                    AppUserTypes.handleJSONArray(application, dataObject.get("appUserTypes").getAsJsonArray());

                    // Clear all subcustomers
                    CustomerInfo.clearSubCustomers(mainCustomerInfo.customerID);

                    // Get sub-customer infos
                    JsonArray subCustomersArray = dataObject.get("subCustomers").getAsJsonArray();
                    // Runs after clearSubCustomers, and each sub-customer in the response is saved
                    // with the main customer's ID as its parent argument.
                    for (int i=0; i<subCustomersArray.size(); i++) {
                        // Every element must be a JSON object; getAsJsonObject throws for anything
                        // else, and that exception is not a JSONException so it escapes the catch
                        // below.
                        JsonObject subCustomerObj = (JsonObject) subCustomersArray.get(i).getAsJsonObject();
                        CustomerInfo.saveCustomerInfo(subCustomerObj, mainCustomerInfo.customerID);
                        AppUserTypes.handleJSONArray(application, subCustomerObj.get("appUserTypes").getAsJsonArray());
                    }

                    // Refreshes the cached customer after the saves so the getCustomerInfo() call
                    // just below reads the values from this response.
                    application.customerInfo = CustomerInfo.getDefaultCustomer(application);

                    SharedPreferences sharedPrefs = PreferenceHelper.getSharedPreferences(application);
                    // Set popup feature according to getCustomerInfo result in SharedPreferences
                    if (application.getCustomerInfo().androidPopupFeature) {
                        // With the feature enabled, a stored choice is kept whether it is true or
                        // false; only a device with no stored value gets the default true.
                        if (!sharedPrefs.contains("notificationPopup")) {
                            sharedPrefs.edit().putBoolean("notificationPopup", true).apply();
                        }
                    } else {
                        // With the feature disabled the preference is forced to false, overwriting
                        // any earlier user choice.
                        sharedPrefs.edit().putBoolean("notificationPopup", false).apply();
                    }

                    // Marks the transaction for commit; if a JSONException skips this line,
                    // endTransaction below discards all the saves.
                    ActiveAndroid.setTransactionSuccessful();
                } catch (JSONException e) {
                    // Only JSONException is caught; other runtime exceptions run the finally block
                    // and then propagate, so no callback fires in that case.
                    e.printStackTrace();
                } finally {
                    // Always ends the transaction, committing only if it was marked successful
                    // above.
                    ActiveAndroid.endTransaction();
                    // Runs whether or not parsing succeeded, so the channel is created using
                    // whatever customer info is current.
                    NotificationHelper.createChannel(application);
                }

                // Reached even after a caught JSONException and rollback, so onSuccess does not
                // guarantee the customer data was saved.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {

                // Failure is reported only when an exception object is present; callback must then
                // be non-null because it is not checked here.
                if (e != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Asks the server to drop the given device ID for the default user; with no default user
     * nothing is sent and no callback fires.
     */
    public static void unregisterUserDevice(String udid, CompletionCallback callback) {

        AppUser user = AppUser.getDefaultUser();

        if (user != null) {
            Map<String, String> params = new WeakHashMap<String, String>();
            params.put("userID", Integer.toString(user.userID));
            params.put("udid", udid);

            APIHttpClient.post("/api/unRegisterUserDevice", params, new APIHttpClient.FutureCallback() {

                @Override
                public void onGetData(int statusCode, Object data) {
                    JsonObject json = (JsonObject) data;

                    json.toString();

                    // The server's success flag alone decides the outcome; the status code is not
                    // checked.
                    if (json.get("success").getAsBoolean()) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (callback != null) {
                        callback.onFailure();
                    }

                }

                @Override
                public void onException(int statusCode, Exception e) {
                    // The log line is written for every exception path, but the callback is only
                    // told when an exception object is present.
                    Log.e("SchooLinkLog", "UnRegistered UserDevice: failed");

                    if (e != null) {
                        e.printStackTrace();

                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            });
        }
    }

    /**
     * Registers this device for the default user and stores the udid the server assigns; without a
     * default user nothing happens.
     */
    public static void registerUserDevice(Context context, CompletionCallback callback) {

        // Register user
        AppUser user = AppUser.getDefaultUser();

        if (user != null) {
            Map<String, String> params = new WeakHashMap<String, String>();

            params.put("userID", Integer.toString(user.userID));
            // The push provider string from SystemHelper tells the server which push service this
            // device uses.
            params.put("deviceType", SystemHelper.getPushProvider(context));

            APIHttpClient.post("/api/registerUserDevice", params, new APIHttpClient.FutureCallback() {

                @Override
                public void onGetData(int statusCode, Object data) {

                    JsonObject json = (JsonObject) data;

                    json.toString();

                    if (json.get("success").getAsBoolean()) {

                        // The assigned device ID is read from data.udid; a response with success
                        // true but no udid throws before the callback.
                        String udid = json.get("data").getAsJsonObject().get("udid").getAsString();

                        SharedPreferences sharedPrefs = PreferenceHelper.getSharedPreferences(context);
                        // Stored under "udid" in the shared preferences; apply makes the value
                        // visible in memory at once and writes to disk in the background.
                        sharedPrefs.edit().putString("udid", udid).apply();

                        // Unlike the failure branch, callback is not null-checked here, so it must
                        // be non-null for a successful response.
                        callback.onSuccess();
                    } else if (callback != null) {
                        callback.onFailure();
                    }

                }

                @Override
                public void onException(int statusCode, Exception e) {
                    Log.e("SchooLinkLog", "Registered UserDevice: failed");

                    if (e != null) {
                        e.printStackTrace();

                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            });
        }

    }

    /**
     * Checks with the server whether the given device ID is still valid for the default user;
     * without a default user nothing happens.
     */
    public static void verifyUserDevice(String udid, CompletionCallback callback) {

        AppUser user = AppUser.getDefaultUser();

        if (user != null) {
            Map<String, String> params = new WeakHashMap<String, String>();
            params.put("userID", Integer.toString(user.userID));
            params.put("udid", udid);


            APIHttpClient.post("/api/verifyUserDevice", params, new APIHttpClient.FutureCallback() {

                @Override
                public void onGetData(int statusCode, Object data) {
                    JsonObject json = (JsonObject) data;

                    json.toString();

                    boolean success = json.get("success").getAsBoolean();

                    // The outcome depends only on the success flag in the body, not on the status
                    // code.
                    if (success) {
                        if (callback != null) {
                            callback.onSuccess();
                        }

                    } else {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }

                @Override
                public void onException(int statusCode, Exception e) {
                    // On an exception neither callback method is called, so a caller waiting for a
                    // result gets no signal.
                    Log.e("SchooLinkLog", "Verify UserDevice: failed");

                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends device settings for all stored users in one request; it reports nothing back, and with
     * no stored users no request is made.
     */
    public static void updateUserDevice(Context context, String udid, String deviceToken) {

        SharedPreferences sharedPrefs = PreferenceHelper.getSharedPreferences(context);
        List<AppUser> relatedUsers = AppUser.getAllUsers();

        if (relatedUsers.size() > 0) {

            Map<String, String> params = new WeakHashMap<String, String>();

            List<String> userIDs = new ArrayList<String>();
            for (AppUser relatedUser : relatedUsers) {
                // IDs are joined with commas, so users 12 and 34 are sent as userID "12,34".
                userIDs.add(Integer.toString(relatedUser.userID));
            }

            params.put("userID", TextUtils.join(",", userIDs));
            params.put("udid", udid);
            // Same provider string as registerUserDevice, so both calls describe the device the
            // same way.
            params.put("deviceType", SystemHelper.getPushProvider(context));

            // Build.DEVICE is the device codename and Build.MODEL the model string; both feed the
            // name lookup below.
            String deviceName = android.os.Build.DEVICE;
            String deviceModel = android.os.Build.MODEL;

            // Capitalize the first letter of each word
            if (!TextUtils.isEmpty(deviceModel)) {
                // Uppercases the first letter after the start or after whitespace; other
                // characters are copied unchanged.
                StringBuilder sb = new StringBuilder();
                boolean upperNext = true;
                for (char chr : deviceModel.toCharArray()) {
                    // upperNext stays true across digits and punctuation until a letter appears,
                    // so "9 pro" becomes "9 Pro" and "-abc" becomes "-Abc", while "sm-g991b"
                    // becomes only "Sm-g991b" because a hyphen does not start a new word.
                    if (upperNext && Character.isLetter(chr)) { // First letter of a word; uppercase it
                        sb.append(Character.toUpperCase(chr));
                        upperNext = false;
                    } else {
                        if (Character.isWhitespace(chr)) {
                            // Only whitespace re-arms capitalisation; the whitespace character
                            // itself is still copied below.
                            upperNext = true;
                        }
                        sb.append(chr); // Copy others
                    }
                }
                deviceModel = sb.toString();
            }

            // DeviceName looks up a market name from codename and model and falls back to the
            // capitalised model built above when it finds none.
            deviceModel = DeviceName.getDeviceName(deviceName, android.os.Build.MODEL, deviceModel);

            params.put("deviceModel", deviceModel);
            // Both settings default to enabled when the user never changed them and are sent as
            // "1" or "0".
            params.put("enableSound", sharedPrefs.getBoolean("notificationSound", true) ? "1" : "0");
            params.put("enableVibration", sharedPrefs.getBoolean("notificationVibration", true) ? "1" : "0");

            // With no push token available the udid is sent in its place, so deviceToken is never
            // sent empty from this branch.
            if (deviceToken == null) {
                params.put("deviceToken", udid);
            } else {
                params.put("deviceToken", deviceToken);
            }

            // The response is not inspected; errors are only logged.
            APIHttpClient.post("/api/updateUserDevice", params, new APIHttpClient.FutureCallback() {

                @Override
                public void onGetData(int statusCode, Object data) {
                    JsonObject json = (JsonObject) data;
                    json.toString();
                }

                @Override
                public void onException(int statusCode, Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Tells the server the current local time as the default user's last login; without a default
     * user nothing is sent.
     */
    public static void updateLastLoginTime() {

        AppUser user = AppUser.getDefaultUser();
        if (user != null) {

            // Locale.US keeps the digits ASCII; the time is formatted in the device's default time
            // zone as a 19-character "yyyy-MM-dd HH:mm:ss" string.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            Map<String, String> params = new WeakHashMap<String, String>();
            params.put("userID", Integer.toString(user.userID));
            params.put("lastLoginTime", df.format(new Date()));


            APIHttpClient.post("/api/updateLastLoginTime", params, new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int statusCode, Object data) {
                    JsonObject json = (JsonObject) data;
                    json.toString();

                }

                @Override
                public void onException(int statusCode, Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Loads one message with its status rows and optional sender, stores it through Messages, and
     * reports the result; a default user must be stored.
     */
    public static void getMessageDetail(int messageID, int userID, CompletionCallback callback) {

        List<Integer> users = new ArrayList<>();
        // The list only ever holds this one ID, so the loop below adds a single indexed field.
        users.add(userID);

        Log.d("SchooLinkLog", "GetMessage: messageID = " + messageID + ", users = " + users.toString());

        AppUser defaultUser = AppUser.getDefaultUser();

        FormBody.Builder builder = new FormBody.Builder();

        int userIndex = 0;
        // Each user becomes an indexed form field: user 7 at index 0 is sent as "userID[0]=7".
        for (int user : users) {
            String param = "userID[" + userIndex + "]";
            builder.add(param, Integer.toString(user));
            userIndex ++;
        }

        // Requires a stored default user: defaultUser is dereferenced without a null check.
        builder.add("defaultUserID", Integer.toString(defaultUser.userID));
        builder.add("messageID", Integer.toString(messageID));
        // A Chinese UI with country CN sends "zh_cn", any other Chinese UI (for example country
        // HK) sends "zh_tw", and every non-Chinese UI sends "en".
        builder.add("language", LanguageHelper.isChinese() ?
                (Locale.getDefault().getCountry().toUpperCase().equals("CN") ?
                        "zh_cn" : "zh_tw") : "en");

        APIHttpClient.post("/api/getMessageDetail", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                // Both a 200 status and a body are required; anything else is a failure.
                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {
                        JsonObject dataObject = json.getAsJsonObject("data");
                        JsonObject messageObject = dataObject.getAsJsonObject("message");
                        JsonArray messageStatusArray = dataObject.getAsJsonArray("messageStatus");

                        JsonObject senderObject = null;
                        // The sender is optional and passed as null when the response has no
                        // "sender" key.
                        if (dataObject.has("sender")) {
                            senderObject = dataObject.get("sender").getAsJsonObject();
                        }

                        // Process JSON
                        try {
                            // A JSONException while storing is only logged, and onSuccess below
                            // still fires, so success does not guarantee the message was saved.
                            Messages.handleSingleMessage(messageObject, messageStatusArray, senderObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /**
     * The caller builds the whole form; this method only sends it and maps the status and success
     * flag onto the callback.
     */
    public static void contactCustomer(FormBody.Builder builder, CompletionCallback callback) {

        APIHttpClient.post("/api/contactCustomer", builder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {

                // Every exception is reported as failure without logging.
                callback.onFailure();
            }
        });
    }

    /**
     * Fetches a message's questions through the REST endpoint, filtered by messageID and sorted by
     * question number, and hands the raw array to the caller.
     */
    public static void getMessageQuestions(int messageID, int statusID, final GetJsonCallback callback) {

        // The filter is a JSON array embedded in the query string; messageID 15 produces a filter
        // with "value":15 and the operator "=".
        String filterString = "/rest/messageQuestions?filter=[{\"property\":\"messageID\",\"value\":" + messageID + ",\"operator\": \"=\"}]";
        String sortString = "&sort=[{\"property\":\"questionNumber\", \"direction\": \"ASC\"}]";

        // statusID is sent under the userID query parameter, so statusID 3 ends the URL with
        // "&userID=3".
        String url = filterString + sortString + "&userID=" + statusID;

        RestClient.getRestJsonObject(url, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject json = (JsonObject) data;

                json.toString();

                try {

                    if (json.get("success").getAsBoolean()) {
                        // The element may be null when the "messageQuestions" key is absent, since
                        // JsonObject.get returns null for a missing key.
                        JsonElement array = json
                                .get("data").getAsJsonObject()
                                .get("messageQuestions");

                        callback.onSuccess(array);
                    } else {
                        // A response without success still arrives as onSuccess(null), so callers
                        // must null-check the argument.
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {

                    // Any exception in the try, including one thrown by the caller's onSuccess, is
                    // routed to onError.
                    callback.onError(e);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {

                callback.onError(e);
            }
        });
    }

    /**
     * Fetches replies through the REST endpoint, with questionID used as the value of the
     * "statusID" filter property and results sorted by questionID ascending.
     */
    public static void getMessageReplies(int questionID, final GetJsonCallback callback) {

        String filterString = "/rest/messageReplies?filter=[{\"property\":\"statusID\",\"value\":" + questionID + ",\"operator\": \"=\"}]";
        String sortString = "&sort=[{\"property\":\"questionID\", \"direction\": \"ASC\"}]";

        String url = filterString + sortString;

        RestClient.getRestJsonObject(url, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject json = (JsonObject) data;

                json.toString();

                try {

                    if (json.get("success").getAsBoolean()) {
                        JsonElement array = json
                                .get("data").getAsJsonObject()
                                .get("messageReplies");

                        // May pass null when the "messageReplies" key is missing, just as
                        // onSuccess(null) is used for an unsuccessful response.
                        callback.onSuccess(array);
                    } else {
                        callback.onSuccess(null);
                    }

                } catch (Exception e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {

                callback.onError(e);
            }
        });
    }

    /**
     * Stores the active semester from the "data" object and reports success only after it was
     * handed to CourseSemesters.
     */
    public static void getActiveSemester(CompletionCallback callback) {

        APIHttpClient.getJsonObject("/api/courseGetActiveSemester", new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        CourseSemesters.handleJson(json.get("data").getAsJsonObject());
                        callback.onSuccess();

                    } else {
                        callback.onFailure();
                    }

                } else {

                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // All exceptions become onFailure without logging.
                callback.onFailure();
            }
        });
    }

    /**
     * Stores all courses from the "data" array; the outcome follows the same status and
     * success-flag checks as getActiveSemester.
     */
    public static void getAllCourses(CompletionCallback callback) {

        APIHttpClient.getJsonObject("/api/getAllCourses", new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        Courses.handleJson(json.get("data").getAsJsonArray());
                        callback.onSuccess();

                    } else {
                        callback.onFailure();
                    }

                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onFailure();
            }
        });
    }

    /**
     * Requests the check-in records of one user for the whole month that the calendar points at.
     */
    public static void getCheckInRecords(int userID, Calendar calendar, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("userID", Integer.toString(userID));
        // Calendar.MONTH is zero-based, so MONTH 3 is sent as "04"; the first day always comes
        // from getActualMinimum, which is 1.
        String startTime = calendar.get(Calendar.YEAR) + "-" +
                String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-" +
                String.format("%02d", calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        // getActualMaximum gives the month's real length, for example 30 for a 30-day month and 28
        // or 29 for February depending on the year.
        String endTime = calendar.get(Calendar.YEAR) + "-" +
                String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-" +
                String.format("%02d", calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        builder.add("startDate", startTime);
        builder.add("endDate", endTime);

        APIHttpClient.post("/api/getCheckInRecords", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        // Passes only the "data" element; the envelope is not handed on.
                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    // A non-200 status is reported the same way as an unsuccessful body, as
                    // onSuccess(null); onError is used only for transport exceptions.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Requests schedule entries for one user and calendar, sending each schedule ID as a repeated
     * "scheduleIDs[]" field.
     */
    public static void getCourseSchedules(int userID, ArrayList<Integer> scheduleIDS, int calendarID, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("userID", Integer.toString(userID));
        builder.add("calendarID", Integer.toString(calendarID));
        Log.d("calendarID", Integer.toString(calendarID));
        // An empty list adds no scheduleIDs[] field at all, so the server receives only userID and
        // calendarID.
        for (int i = 0; i < scheduleIDS.size(); i++) {
            builder.add("scheduleIDs[]", Integer.toString(scheduleIDS.get(i)));
            Log.d("scheduleIDs[] ", Integer.toString(scheduleIDS.get(i)));
        }

        APIHttpClient.post("/api/getCourseSchedules", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Returns the user's away options as raw "data", or null on any non-success response.
     */
    public static void getAwayOptions(int userID, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("userID", Integer.toString(userID));

        APIHttpClient.post("/api/getAwayOptions", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * semID is sent as the "courseSemesterID" field; the result follows the same null-on-failure
     * pattern.
     */
    public static void getMentorGroups(int userID, int semID, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("userID", Integer.toString(userID));
        builder.add("courseSemesterID", Integer.toString(semID));

        APIHttpClient.post("/api/getMentorGroups", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Returns the user's classes as raw "data", or null when the server reports no success.
     */
    public static void getClasses(int userID, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("userID", Integer.toString(userID));

        APIHttpClient.post("/api/getClasses", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Filters by class ID only; no user ID is sent.
     */
    public static void getClassStudents(int classID, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("classID", Integer.toString(classID));

        APIHttpClient.post("/api/getClassStudents", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Requests attendance for one schedule mapping on one calendar entry and hands back the raw
     * "data".
     */
    public static void getCourseAttendances(CourseScheduleMap map, SemesterCalendars calendar, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("courseScheduleMapID", Integer.toString(map.mapID));
        // calendarID is already a string on SemesterCalendars, so it is added without conversion,
        // unlike mapID.
        builder.add("calendarID", calendar.calendarID);

        APIHttpClient.post("/api/getCourseAttendances", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Returns the attendance report for the given user, or null on any non-success response.
     */
    public static void getAttendanceReport(int userID, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("userID", Integer.toString(userID));

        APIHttpClient.post("/api/getAttendanceReport", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Same request shape as getAttendanceReport but against the teacher report endpoint.
     */
    public static void getAttendanceReportTeacher(int userID, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("userID", Integer.toString(userID));

        APIHttpClient.post("/api/getAttendanceReportTeacher", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Returns the attendance settings as raw "data", using the same null-on-failure pattern.
     */
    public static void getAttendanceSetting(int userID, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("userID", Integer.toString(userID));

        APIHttpClient.post("/api/getAttendanceSetting", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess(json.get("data"));

                    } else {
                        callback.onSuccess(null);
                    }

                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Asks the server for the notification count attached to a web view path and delivers the
     * "data" element.
     */
    public static void getWebViewNotificationCount(int userID, String url, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder()
                .add("userID", "" + userID)
                .add("path", url);

        APIHttpClient.post("/api/getWebViewNotificationCount", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                // With success false no callback fires at all, unlike the other GetJsonCallback
                // methods which pass null.
                if (json.get("success").getAsBoolean()) {
                    JsonElement dataElement = json.get("data");
                    callback.onSuccess(dataElement);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {

                e.printStackTrace();

                callback.onError(e);
            }
        });
    }

    /**
     * Checks a password for a user; the password is converted with APIHelper.md5Hex before it is
     * added to the form.
     */
    public static void validatePassword(int userID, String password, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("userID", Integer.toString(userID));
        builder.add("password", APIHelper.md5Hex(password));

        APIHttpClient.post("/api/validatePassword", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                boolean valid = json.get("success").getAsBoolean();

                if (valid == true) {
                    // On success the whole response object is passed, not its "data" element; on
                    // failure null is passed.
                    callback.onSuccess(json);
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Saves one attendance flag per participant for a schedule mapping and calendar entry; a
     * default user must be stored, as it is sent as the teacher.
     */
    public static void saveCourseAttendances(CourseScheduleMap map, SemesterCalendars calendar, ArrayList<CourseAttendances> attendances, CompletionCallback callback) {

        AppUser teacherUser = AppUser.getDefaultUser();
        FormBody.Builder builder = new FormBody.Builder();

        builder.add("teacherUserID", Integer.toString(teacherUser.userID));
        builder.add("calendarID", calendar.calendarID);
        builder.add("courseScheduleMapID", Integer.toString(map.mapID));

        for (int i = 0; i < attendances.size(); i++) {
            CourseAttendances attendance = attendances.get(i);

            // Fields are keyed by user ID, not by list position: user 101 with flag 2 is sent as
            // "participants[101]=2", and a repeated user ID adds the field twice.
            String paramStr = "participants[" + attendance.userID + "]";
            builder.add(paramStr, Integer.toString(attendance.attendanceFlag));
        }

        APIHttpClient.post("/api/saveCourseAttendances", builder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {

                JsonObject json = (JsonObject) data;

                if (statusCode == 200 && json != null) {

                    if (json.get("success").getAsBoolean()) {

                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {

                // Exceptions become onFailure without logging.
                callback.onFailure();
            }
        });
    }

    /**
     * Fetches the app policies when the customer enables them and a default user exists, stores
     * them for that user, and starts the dialog chain at the first policy found.
     */
    public static void showAppPolicies(SchooLinkApplication application, final FragmentActivity activity) {

        CustomerInfo customerInfo = application.getCustomerInfo();
        final AppUser defaultUser = AppUser.getDefaultUser();

        // All three conditions must hold; otherwise no request is made and nothing is shown.
        if (customerInfo != null && customerInfo.showAppPolicy && defaultUser != null) {

            // Retrieve policy
            APIHttpClient.getJsonObject("/api/getAppPolicies", new APIHttpClient.FutureCallback() {

                @Override
                public void onGetData(int statusCode, Object data) {

                    JsonObject json = (JsonObject) data;

                    // The status code is not checked; the body's success flag alone decides
                    // whether policies are stored and shown.
                    if (json.get("success").getAsBoolean()) {
                        JsonArray dataArray = json.get("data").getAsJsonArray();
                        AppPolicy.handleMultiplePolicies(dataArray, defaultUser.userID);

                        // Reads the policies back from storage after saving, so the dialogs show
                        // what findPolicies returns for this user rather than the raw response.
                        List<AppPolicy> policies = AppPolicy.findPolicies(defaultUser.userID);
                        if (policies.size() > 0) {
                            showPolicyDialog(activity, policies, 0);
                        }
                    }
                }

                // Failures are ignored, so the app continues without showing any policy.
                @Override
                public void onException(int statusCode, Exception e) {
                }
            });

        }
    }

    /**
     * Shows the policy at position and, when it is accepted, shows the next one, until the end of
     * the list; a cancel finishes the activity. position must be a valid index into policies.
     */
    public static void showPolicyDialog(final FragmentActivity activity, final List policies, final int position) {

        if (activity == null) {
            return;
        }

        // The list is raw, so each element is cast; every entry must be an AppPolicy.
        final AppPolicy policy = (AppPolicy) policies.get(position);

        FragmentManager fm = activity.getSupportFragmentManager();
        // The builder only carries the HTML string, which is copied into dialog.html below; the
        // HtmlDialog object itself is just a holder for the values packed into the Bundle.
        HtmlDialog.Builder dialogBuilder = new HtmlDialog.Builder();
        dialogBuilder.html = policy.getContent();

        HtmlDialog dialog = new HtmlDialog();
        dialog.cancelable = true;

        // Remove a policy dialog that is still shown
        FragmentTransaction ft = fm.beginTransaction();
        // The tag matches the one used in show() at the end, so each call in the chain finds and
        // removes the dialog left by the previous call.
        Fragment prev = fm.findFragmentByTag("tagHtmlDialogFragment");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        dialog.html = dialogBuilder.html;
        dialog.negativeButtonText = null;
        dialog.positiveButtonText = null;
        // Overrides the true set above; the value sent to the fragment is false.
        dialog.cancelable = false;
        dialog.showPositiveButton = true;
        dialog.showNegativeButton = true;
        // Both button texts come from string resources, replacing the nulls assigned just above.
        dialog.positiveButtonText = activity.getString(R.string.button_accept);
        dialog.negativeButtonText = activity.getString(R.string.button_reject);

        HtmlDialogListener listener = new HtmlDialogListener() {

            @Override
            public void onCancel() {
                // Cancelling any policy closes the whole activity, and the remaining policies in
                // the chain are not shown.
                activity.finish();
            }

            @Override
            public void onConfirm() {
                // Acceptance is stored on the policy record before moving on, so an accepted
                // policy stays recorded even if a later one is cancelled.
                policy.isAccepted = true;
                policy.save();

                // With 3 policies, accepting at position 0 shows 1, accepting at 1 shows 2, and
                // accepting at 2 stops because 2 is not less than 2.
                if (position < policies.size() - 1) {
                    showPolicyDialog(activity, policies, position + 1);
                }
            }
        };

        // The listener is a static field shared by every HtmlDialogFragment, so each call in the
        // chain replaces it; it must be assigned before show() so the new fragment reports to this
        // position's listener.
        HtmlDialogFragment.listener = listener;
        HtmlDialogFragment dialogFragment = new HtmlDialogFragment();
        Bundle arguments = new Bundle();
        // The fragment reads its content and button settings from these argument keys, so the keys
        // must match what HtmlDialogFragment expects.
        arguments.putString("keyHtmlResId", dialog.html);
        arguments.putString("keyTitle", null);
        arguments.putBoolean("keyShowNegativeButton", dialog.showNegativeButton);
        arguments.putString("keyNegativeButtonText", dialog.negativeButtonText);
        arguments.putBoolean("keyShowPositiveButton", dialog.showPositiveButton);
        arguments.putString("keyPositiveButtonText", dialog.positiveButtonText);
        arguments.putBoolean("keyCancelable", dialog.cancelable);
        dialogFragment.setArguments(arguments);
        // Showing with the shared tag is what lets the next call's findFragmentByTag remove this
        // dialog.
        dialogFragment.show(fm, "tagHtmlDialogFragment");
    }
}
