/*
 * Runs a background sync in one of two modes chosen by input data: a message fetch alone, or a
 * full refresh of pages, message types, user info, related users and device registration that ends
 * in a message fetch. Messages are fetched for each user from getAllUsers in turn, from the last
 * list index down to the first, page by page, each request started from the previous one's
 * callback. pendingUserCount holds the users left, and when it reaches zero firstTimeLogin is set
 * false and UPDATED_MESSAGES is broadcast. Results reach the rest of the app only through
 * broadcasts limited to this package.
 */
package hk.ralteto.schoolinkdev.workers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.base.BaseTask;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;
import java.util.WeakHashMap;

public class SyncWorker extends Worker {
    public final SharedPreferences preferences;
    /**
     * Guards against re-entry only on this instance: set when a full sync starts and cleared in
     * startSync once the device is verified.
     */
    public boolean syncing = false;
    /**
     * Set when a message walk starts; cleared when the last user is processed or when the default
     * user is missing in the middle of a walk.
     */
    public boolean fetchingMessages = false;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        preferences = PreferenceHelper.getSharedPreferences(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Without a default user no request can be built, so the work fails before any call is
        // made.
        if (AppUser.getDefaultUser() == null) return Result.failure();

        // The key's presence alone picks message-only mode; its boolean value then picks an update
        // fetch or a full fetch.
        if (getInputData().hasKeyWithValueOfType("fetchMessages", Boolean.class)) {
            if (fetchingMessages) return Result.success();

            fetchingMessages = true;
            boolean isUpdate = getInputData().getBoolean("fetchMessages", false);

            // fetch messages for all users
            List<AppUser> users = AppUser.getAllUsers();
            // One count per user, decremented in onUserProcessed; e.g. with 3 users the walk runs
            // indexes 2, 1, 0 and finishes when the count reaches 0.
            pendingUserCount = users.size();

            if (users.size() > 0)
                // recursively fetch each user all messages and wait for the previous user completely to be finished and then start the next one
                fetchMessagePage(users, isUpdate, users.size() - 1, 0);
        } else {
            if (syncing) return Result.success();

            syncing = true;
            AppManager.getPages(null);
            AppManager.getMessageTypes(() -> sendBroadcastEvent("UPDATED_MESSAGE_TYPES"));
            AppManager.getUserInfo(new AppManager.GetUserInfoCallback() {
                @Override
                public void onSuccess() {
                    AppManager.getRelatedUsers(new AppManager.CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            // A device without a stored UDID is registered first, and startSync
                            // runs whether that registration succeeds or fails.
                            if (SystemHelper.getUdid(getApplicationContext()) == null) {
                                AppManager.registerUserDevice(getApplicationContext(), new AppManager.CompletionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        startSync(SyncWorker.this);
                                    }

                                    @Override
                                    public void onFailure() {
                                        startSync(SyncWorker.this);
                                    }
                                });
                            }
                            else startSync(SyncWorker.this);
                        }

                        @Override
                        public void onFailure() {

                        }
                    }, () -> sendBroadcastEvent("UPDATED_RELATED_USERS"));
                    // Runs right after the related-users request is started, not after it
                    // completes.
                    AppManager.updateLastLoginTime();
                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onUserNotFound() {
                    // The server no longer knows this user, so the app is told to log out.
                    sendBroadcastEvent("FORCE_LOGOUT");
                }
            });
        }

        // Success is returned as soon as the requests are started; the remaining steps run later
        // in their callbacks.
        return Result.success();
    }

    public static void startSync(SyncWorker worker) {
        Context context = worker.getApplicationContext();
        String pushToken;
        // The push token comes from the key that matches the available push service and is null if
        // none is stored.
        if (SystemHelper.isHuaweiServicesAvailable(context)) {
            pushToken = PreferenceHelper.getSharedPreferences(context).getString("hcm-token", null);
        }
        else {
            pushToken = PreferenceHelper.getSharedPreferences(context).getString("gcm-token", null);
        }
        String userId = SystemHelper.getUdid(worker.getApplicationContext());

        AppManager.verifyUserDevice(userId, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                AppManager.updateUserDevice(worker.getApplicationContext(), userId, pushToken);

                // sync done
                worker.syncing = false;
                // firstTimeLogin stays true until a walk completes, so the walk uses full fetches
                // until then and update fetches afterwards.
                boolean isUpdate = !worker.preferences.getBoolean("firstTimeLogin", true);

                // fetch messages for all users
                List<AppUser> users = AppUser.getAllUsers();
                worker.pendingUserCount = users.size();

                if (users.size() > 0)
                    // recursively fetch each user all messages and wait for the previous user completely to be finished and then start the next one
                    worker.fetchMessagePage(users, isUpdate, users.size() - 1, 0);
            }

            @Override
            public void onFailure() {
                worker.sendBroadcastEvent("FORCE_LOGOUT");
            }
        });
    }

    public int pendingUserCount = -1;
    public final void onUserProcessed(int userIndex, List<AppUser> users, boolean isUpdate) {
        // Pre-decrement: a count of 0 means this was the last user; otherwise the next lower index
        // starts at page 0.
        if (--pendingUserCount != 0) {
            // fetch next user messages
            fetchMessagePage(users, isUpdate, userIndex - 1, 0);
        }
        else {
            preferences.edit().putBoolean("firstTimeLogin", false).apply();
            sendBroadcastEvent("UPDATED_MESSAGES");
            fetchingMessages = false;
        }
    }

    public final void sendBroadcastEvent(String eventName) {
        // Key and value are both the event name, so receivers check which extra is present;
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent("hk.schoolink.network.data.action");
        intent.putExtra(eventName, eventName);
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }

    public final void fetchMessagePage(List<AppUser> users, boolean isUpdate, int userIndex, int page) {
        // An out-of-range index returns without changing pendingUserCount or either flag.
        if (userIndex < 0 || userIndex >= users.size()) return;

        AppUser user = users.get(userIndex);
        AppUser defaultUser = AppUser.getDefaultUser();
        // A missing default user ends the walk without the final UPDATED_MESSAGES broadcast and
        // leaves firstTimeLogin unchanged.
        if (defaultUser == null) {
            fetchingMessages = false;
            return;
        }

        // A full fetch clears the user's stored messages once, before page 0, so the later pages
        // add to an empty set.
        if (!isUpdate) {
            if (page == 0)
                Messages.removeAllUserMessages(Integer.toString(user.userID));
        }

        WeakHashMap<String, String> map = new WeakHashMap<>();
        map.put("userID", Integer.toString(user.userID));
        map.put("defaultUserID", Integer.toString(defaultUser.userID));
        map.put("page", Integer.toString(page));
        map.put("lastUpdateTime", Messages.getLastUpdateTime(user.userID));

        String requestUrl = null;
        if (isUpdate) {
            requestUrl = "/api/getUpdatedMessageList";
        }
        else
            requestUrl = "/api/getMessageList";

        APIHttpClient.post(requestUrl, map, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject json = (JsonObject)data;

                // Only a successful response whose data is an array gets stored; any other
                // response, like an exception, counts the user as done and moves the walk on.
                if (json.get("success").getAsBoolean()) {
                    if (json.get("data") instanceof JsonArray) {
                        HandleMessageTask task = new HandleMessageTask();
                        task.users = users;
                        task.userIndex = userIndex;
                        task.page = page;
                        task.isUpdate = isUpdate;
                        task.user = user;
                        task.defaultUser = defaultUser;
                        task.response = json;
                        task.worker = SyncWorker.this;
                        task.execute();
                        return;
                    }
                }
                // A failed page, or one without a message array, still ends this user's fetch.
                onUserProcessed(userIndex, users, isUpdate);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // A failed request ends this user's fetch, like a failed page.
                onUserProcessed(userIndex, users, isUpdate);
            }
        });
    }

    /**
     * Carries every value needed to store one page and then choose the next page or the next user.
     */
    public static class HandleMessageTask extends BaseTask {
        public SyncWorker worker;
        public AppUser user;
        public AppUser defaultUser;
        public JsonObject response;
        public List<AppUser> users;
        public int userIndex;
        public int page;
        public boolean isUpdate;

        @Override
        public void run() {
            // Saves this page's messages, then lets removeNonExistingMessages prune the user's
            // stored messages using both users' types.
            Messages.handleMultipleMessages(user.userID, response.getAsJsonArray("data"));
            Messages.removeNonExistingMessages(user, user.getUserType(), defaultUser.getUserType());

            // total is read as a page count: with total 3, pages 0, 1 and 2 are fetched, and page
            // 2 ends the user because 2 < 2 is false.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    worker.sendBroadcastEvent("UPDATED_MESSAGES");

                    // recursively fetch messages if possible
                    if (page < response.get("total").getAsInt() - 1)
                        worker.fetchMessagePage(users, isUpdate, userIndex, page + 1);
                    else
                        worker.onUserProcessed(userIndex, users, isUpdate);
                }
            });
        }
    }
}
