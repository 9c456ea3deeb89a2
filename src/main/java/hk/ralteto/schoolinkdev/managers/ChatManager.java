/*
 * Sends chat requests to the server and merges the replies into the local chat models. Fetch
 * methods post the user ID, plus the group and ChatMessages' last update time where relevant, and
 * their callbacks pass the "data" array to ChatUsers, ChatGroups or ChatMessages before reporting
 * completion. sendChatMessage moves a saved LocalChatMessages through delivery states. It marks
 * the message as sending and uploads the text and any attachment as a multipart form.
 * MessageSentCallback then either deletes the local copy and hands the server's message to the
 * caller, or marks the message failed so it can be sent again.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

public class ChatManager {

    /**
     * Adds a per-message hook to CompletionCallback. Within this class, only onMessageCreated is
     * called on it, and only after a successful send.
     */
    public interface CreateMessageCallback extends AppManager.CompletionCallback {
        public void onMessageCreated(ChatMessages message);
    }

    public static void getChatContacts(int userId, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));

        APIHttpClient.post("/api/getChatContacts",
                formBuilder.build(), new ChatContactsCallback(callback));
    }

    public static void getChatGroups(int userId, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));

        APIHttpClient.post("/api/getChatGroups",
                formBuilder.build(), new ChatGroupsCallback(callback));
    }

    /**
     * Sends ChatMessages.getLastUpdateTime() along with the user ID. getGroupChatMessages posts to
     * the same endpoint with an extra groupID and uses a callback that does not call
     * resetAllPending.
     */
    public static void getChatMessages(int userId, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));
        formBuilder.add("lastUpdateTime", ChatMessages.getLastUpdateTime());

        // The default user is captured now and handed to the callback, so the reply is parsed for
        // the user who was current when the request was made.
        final AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/getChatMessages",
                formBuilder.build(), new ChatMessagesCallback(user, callback));
    }

    public static void getGroupChatMessages(int userId, int groupId, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));
        formBuilder.add("groupID", Integer.toString(groupId));
        formBuilder.add("lastUpdateTime", ChatMessages.getLastUpdateTime());

        final AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/getChatMessages",
                formBuilder.build(), new GroupChatMessagesCallback(user, callback));
    }

    /**
     * Each ID is added as a repeated "messageIDs[]" field: [7, 9] posts messageIDs[]=7 and
     * messageIDs[]=9. An empty list posts only userID and groupID.
     */
    public static void updateChatGroupStatus(int userId, int groupId, List<Integer> messageIds, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));
        formBuilder.add("groupID", Integer.toString(groupId));

        for (int messageId : messageIds) {
            formBuilder.add("messageIDs[]", Integer.toString(messageId));
        }

        APIHttpClient.post("/api/updateChatGroupStatus",
                formBuilder.build(), new ChatGroupStatusCallback(callback));
    }

    /**
     * In the early-return case no callback method is called. Every outcome of a real send arrives
     * through MessageSentCallback.
     */
    public static void sendChatMessage(Context context, final LocalChatMessages message, final CreateMessageCallback callback) {
        // only messages that are not being sent already (status 1): waiting and failed ones are
        if (message.deliveryStatus == 1) {
            return;
        }

        // 1: sending
        message.deliveryStatus = 1;
        // The status is saved before the request is built, so a second call made while this one is
        // in flight returns early at the check above.
        message.save();

        final String filePath = message.attachmentPath;

        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        formBuilder.addFormDataPart("userID", Integer.toString(message.userID));
        formBuilder.addFormDataPart("groupID", Integer.toString(message.groupID));
        formBuilder.addFormDataPart("content", message.content);
        formBuilder.addFormDataPart("localMessageID", Long.toString(message.getId()));

        if (filePath != null) {
            Uri uri = Uri.parse(filePath);

            if (uri == null || uri.getScheme() == null) { // no scheme: treat as a local file path
                String mimeType = APIHelper.getMimeType(filePath);
                File file = new File(filePath);
                // A type the device doesn't know leaves the part without a content type.
                RequestBody fileBody = RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, file);
                // The part's file name is the file's own name here, whereas the streamed branch
                // uses message.attachmentName.
                formBuilder.addFormDataPart("attachment", file.getName(), fileBody);
            } else {
                String mimeType = null;

                if (uri.getScheme().equals("content")) {
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            // A provider with no MIME type column leaves the type null.
                            int mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                            if (mimeIndex >= 0) {
                                mimeType = cursor.getString(mimeIndex);
                            }
                        }
                    } finally {
                        // The finally block closes the cursor even if reading the column throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // The stream is opened only when the body is written, so a URI that cannot be
                // opened fails during the upload rather than here.
                RequestBody fileBody = new InputStreamRequestBody(mimeType != null ? MediaType.parse(mimeType) : null, context.getContentResolver(), uri);
                formBuilder.addFormDataPart("attachment", message.attachmentName, fileBody);
            }
        }

        // The user is captured here as in the fetch methods, so the server's reply is stored for
        // the user who sent the message.
        final AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/createChatMessage",
                formBuilder.build(), new MessageSentCallback(message, user, callback));
    }

    /**
     * Streams content from a URI as a request body instead of loading it into memory first.
     */
    public static class InputStreamRequestBody extends RequestBody {
        public final MediaType mediaType;
        public final ContentResolver contentResolver;
        public final Uri uri;

        public InputStreamRequestBody(MediaType mediaType, ContentResolver contentResolver, Uri uri) {
            this.mediaType = mediaType;
            this.contentResolver = contentResolver;
            this.uri = uri;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public long contentLength() {
            // -1 tells OkHttp the length is unknown, so the multipart body containing this part
            // has no fixed length either.
            return -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // OkHttp calls this when it writes the request. Each call opens a fresh stream, so a
            // repeated write starts again from the beginning of the content.
            sink.writeAll(Okio.source(contentResolver.openInputStream(uri)));
        }
    }

    static class ChatContactsCallback implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public ChatContactsCallback(AppManager.CompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onFailure();
        }

        @Override
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            // A false "success" still ends in onSuccess, just without updating ChatUsers. Only
            // transport exceptions produce onFailure.
            if (jsonObject.get("success").getAsBoolean()) {
                ChatUsers.handleJSONArray(jsonObject.get("data").getAsJsonArray());
            }
            this.callback.onSuccess();
        }
    }

    static class ChatGroupsCallback implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public ChatGroupsCallback(AppManager.CompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onFailure();
        }

        @Override
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            // Same rule for groups: a false "success" is reported as success and ChatGroups is
            // left unchanged.
            if (jsonObject.get("success").getAsBoolean()) {
                ChatGroups.handleJSONArray(jsonObject.get("data").getAsJsonArray());
            }
            this.callback.onSuccess();
        }
    }

    static class ChatMessagesCallback implements APIHttpClient.FutureCallback {
        public final AppUser user;
        public final AppManager.CompletionCallback callback;

        public ChatMessagesCallback(AppUser appUser, AppManager.CompletionCallback callback) {
            this.user = appUser;
            this.callback = callback;
        }

        @Override
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onFailure();
        }

        @Override
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            if (jsonObject.get("success").getAsBoolean()) {
                JsonArray dataJA = jsonObject.get("data").getAsJsonArray();
                ChatMessages.handleJSONArray(this.user, dataJA);
            }
            // LocalChatMessages.resetAllPending() is called whether or not "success" was true,
            // after any messages have been merged.
            LocalChatMessages.resetAllPending();
            this.callback.onSuccess();
        }
    }

    /**
     * Group variant: unlike ChatMessagesCallback, this does not reset pending local messages.
     */
    static class GroupChatMessagesCallback implements APIHttpClient.FutureCallback {
        public final AppUser user;
        public final AppManager.CompletionCallback callback;

        public GroupChatMessagesCallback(AppUser appUser, AppManager.CompletionCallback callback) {
            this.user = appUser;
            this.callback = callback;
        }

        @Override
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onFailure();
        }

        @Override
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            if (jsonObject.get("success").getAsBoolean()) {
                JsonArray dataJA = jsonObject.get("data").getAsJsonArray();
                ChatMessages.handleJSONArray(this.user, dataJA);
            }
            this.callback.onSuccess();
        }
    }

    static class MessageSentCallback implements APIHttpClient.FutureCallback {
        public final LocalChatMessages message;
        public final AppUser user;
        public final ChatManager.CreateMessageCallback callback;

        public MessageSentCallback(LocalChatMessages localChatMessages, AppUser appUser, ChatManager.CreateMessageCallback createMessageCallback) {
            this.message = localChatMessages;
            this.user = appUser;
            this.callback = createMessageCallback;
        }

        /**
         * Only the message's status records a transport error. The caller's callback gets neither
         * onFailure nor onMessageCreated.
         */
        @Override
        public final void onException(int i, Exception exc) {
            // 2: sending failed
            this.message.deliveryStatus = 2;
            this.message.save();
            exc.printStackTrace();
        }

        @Override
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            if (jsonObject.get("success").getAsBoolean()) {
                // The local copy is removed first. The message ChatMessages.createOrUpdateMessage
                // builds from "data" for the captured user is then handed to the caller. If "data"
                // is missing or not an object, the exception comes after the delete.
                this.message.delete();
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                this.callback.onMessageCreated(ChatMessages.createOrUpdateMessage(this.user, data));
            } else {
                // 2: sending failed
                this.message.deliveryStatus = 2;
                this.message.save();
            }
        }
    }

    static class ChatGroupStatusCallback implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public ChatGroupStatusCallback(AppManager.CompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onFailure();
        }

        @Override
        public final void onGetData(int i, Object obj) {
            boolean b;
            JsonObject jsonObject = (JsonObject) obj;
            // Unlike the fetch callbacks, a false "success" here is reported as onFailure.
            b = jsonObject.get("success").getAsBoolean();
            AppManager.CompletionCallback callback = this.callback;
            if (b) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }
}
