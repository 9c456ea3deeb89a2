package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Finishes sending: the local placeholder is swapped for the message that the server returns.
 */
class ChatManager$5 implements APIHttpClient.FutureCallback {
    public final LocalChatMessages message;
    public final AppUser user;
    public final ChatManager.CreateMessageCallback callback;

    public ChatManager$5(LocalChatMessages localChatMessages, AppUser appUser, ChatManager.CreateMessageCallback createMessageCallback) {
        this.message = localChatMessages;
        this.user = appUser;
        this.callback = createMessageCallback;
    }

    @Override
    public final void onException(int i, Exception exc) {
        // 2: sending failed
        this.message.deliveryStatus = 2;
        this.message.save();
        // The callback is not notified of the failure.
        exc.printStackTrace();
    }

    @Override
    public final void onGetData(int i, Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        if (jsonObject.get("success").getAsBoolean()) {
            // The local copy is deleted before the server copy is stored, so the message is not
            // shown twice.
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
