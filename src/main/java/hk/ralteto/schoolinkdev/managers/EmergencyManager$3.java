package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for insertRecord. On success the whole response object is passed on, not just "data";
 * otherwise the caller gets onSuccess(null).
 */
class EmergencyManager$3 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public EmergencyManager$3(AppManager.GetJsonCallback getJsonCallback) {
        this.callback = getJsonCallback;
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onException(int i, Exception exc) {
        exc.printStackTrace();
        this.callback.onError(exc);
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onGetData(int i, Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        // A body without "success" throws here, since nothing catches it.
        if (jsonObject.get("success").getAsBoolean()) {
            this.callback.onSuccess(jsonObject);
        } else {
            this.callback.onSuccess(null);
        }
    }
}
