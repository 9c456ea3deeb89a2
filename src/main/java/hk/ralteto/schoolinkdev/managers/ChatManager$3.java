package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Merges the fetched messages for the user who was captured when the request was made.
 */
class ChatManager$3 implements APIHttpClient.FutureCallback {
    public final AppUser user;
    public final AppManager.CompletionCallback callback;

    public ChatManager$3(AppUser appUser, AppManager.CompletionCallback callback) {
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
        // Pending local messages are reset after every response, whether or not it succeeded, but
        // not when an exception occurs.
        LocalChatMessages.resetAllPending();
        // Reports success even when "success" is false.
        this.callback.onSuccess();
    }
}
