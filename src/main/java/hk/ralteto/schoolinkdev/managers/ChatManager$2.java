package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Stores the groups when "success" is true.
 */
class ChatManager$2 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public ChatManager$2(AppManager.CompletionCallback callback) {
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
            ChatGroups.handleJSONArray(jsonObject.get("data").getAsJsonArray());
        }
        // Reports success even when "success" is false; only a transport exception reaches
        // onFailure.
        this.callback.onSuccess();
    }
}
