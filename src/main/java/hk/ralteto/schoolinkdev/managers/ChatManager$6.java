package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Passes the group-status update result through as success or failure.
 */
class ChatManager$6 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public ChatManager$6(AppManager.CompletionCallback callback) {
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
        b = jsonObject.get("success").getAsBoolean();
        AppManager.CompletionCallback callback = this.callback;
        if (b) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }
}
