package hk.ralteto.schoolinkdev.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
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
     * Adds a hook for the message that the server creates.
     */
    public interface CreateMessageCallback extends AppManager.CompletionCallback {
        public void onMessageCreated(ChatMessages message);
    }

    public static void getChatContacts(int userId, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));

        APIHttpClient.post("/api/getChatContacts",
                formBuilder.build(), new ChatManager$1(callback));
    }

    public static void getChatGroups(int userId, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));

        APIHttpClient.post("/api/getChatGroups",
                formBuilder.build(), new ChatManager$2(callback));
    }

    public static void getChatMessages(int userId, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));
        // Only messages newer than the stored last update time are requested.
        formBuilder.add("lastUpdateTime", ChatMessages.getLastUpdateTime());

        final AppUser user = AppUser.getDefaultUser();

        // Uses the same endpoint as getGroupChatMessages but sends no groupID.
        APIHttpClient.post("/api/getChatMessages",
                formBuilder.build(), new ChatManager$3(user, callback));
    }

    public static void getGroupChatMessages(int userId, int groupId, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));
        formBuilder.add("groupID", Integer.toString(groupId));
        formBuilder.add("lastUpdateTime", ChatMessages.getLastUpdateTime());

        final AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/getChatMessages",
                formBuilder.build(), new ChatManager$4(user, callback));
    }

    public static void updateChatGroupStatus(int userId, int groupId, List<Integer> messageIds, final AppManager.CompletionCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userId));
        formBuilder.add("groupID", Integer.toString(groupId));

        // Each ID is added as a repeated "messageIDs[]" field so the server reads them as an
        // array; an empty list sends none.
        for (int messageId : messageIds) {
            formBuilder.add("messageIDs[]", Integer.toString(messageId));
        }

        APIHttpClient.post("/api/updateChatGroupStatus",
                formBuilder.build(), new ChatManager$6(callback));
    }

    public static void sendChatMessage(Context context, final LocalChatMessages message, final CreateMessageCallback callback) {
        // only messages that are not being sent already (status 1): waiting and failed ones are
        if (message.deliveryStatus == 1) {
            return;
        }

        // 1: sending
        message.deliveryStatus = 1;
        // Saving the sending state before the upload lets a repeat call bail out at the status
        // check.
        message.save();

        final String filePath = message.attachmentPath;

        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        formBuilder.addFormDataPart("userID", Integer.toString(message.userID));
        formBuilder.addFormDataPart("groupID", Integer.toString(message.groupID));
        formBuilder.addFormDataPart("content", message.content);
        // The local row ID is sent with the message so the server reply can be matched to it.
        formBuilder.addFormDataPart("localMessageID", Long.toString(message.getId()));

        if (filePath != null) {
            // An attachment path is either a plain file path or a URI with a scheme, such as
            // content.
            Uri uri = Uri.parse(filePath);

            if (uri == null || uri.getScheme() == null) { // no scheme: treat as a local file path
                String mimeType = APIHelper.getMimeType(filePath);
                File file = new File(filePath);
                // A type the device doesn't know leaves the part without a content type.
                RequestBody fileBody = RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, file);
                formBuilder.addFormDataPart("attachment", file.getName(), fileBody);
            } else {
                String mimeType = null;

                // The MIME type is looked up only for content URIs; other schemes leave it null,
                // so the part gets no content type.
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
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // The stream is opened lazily in writeTo, so the URI must still be readable when
                // the request is sent.
                RequestBody fileBody = new InputStreamRequestBody(mimeType != null ? MediaType.parse(mimeType) : null, context.getContentResolver(), uri);
                formBuilder.addFormDataPart("attachment", message.attachmentName, fileBody);
            }
        }

        final AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/createChatMessage",
                formBuilder.build(), new ChatManager$5(message, user, callback));
    }

    /**
     * Streams a content URI into the request body without first copying it to a file.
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
            // A length of -1 means the length is unknown, so the body is sent without a fixed
            // size.
            return -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The stream returned by openInputStream is not closed here.
            sink.writeAll(Okio.source(contentResolver.openInputStream(uri)));
        }
    }
}
