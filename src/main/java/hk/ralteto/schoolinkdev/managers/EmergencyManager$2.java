package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for getLocations. Unlike EmergencyManager$1 there is no try, so a malformed body throws
 * out of onGetData.
 */
class EmergencyManager$2 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public EmergencyManager$2(AppManager.GetJsonCallback getJsonCallback) {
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
        // "success" is read without a null check; a body without it throws.
        if (jsonObject.get("success").getAsBoolean()) {
            this.callback.onSuccess(jsonObject.get("data").getAsJsonArray());
        } else {
            this.callback.onSuccess(null);
        }
    }
}
