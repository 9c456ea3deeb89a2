package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for getFloorsSituations. A false "success" is reported as onSuccess(null), not onError,
 * so callers must null-check.
 */
class EmergencyManager$1 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public EmergencyManager$1(AppManager.GetJsonCallback getJsonCallback) {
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
        try {
            if (jsonObject.get("success").getAsBoolean()) {
                this.callback.onSuccess(jsonObject.get("data").getAsJsonObject());
            } else {
                this.callback.onSuccess(null);
            }
        } catch (Exception e) {
            this.callback.onError(e);
        }
    }
}
