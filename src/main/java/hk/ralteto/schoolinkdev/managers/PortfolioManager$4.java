package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for getCategories. It unwraps data.sLPCategories; a false "success" gives
 * onSuccess(null).
 */
class PortfolioManager$4 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public PortfolioManager$4(AppManager.GetJsonCallback getJsonCallback) {
        this.callback = getJsonCallback;
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onException(int i, Exception exc) {
        this.callback.onError(exc);
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onGetData(int i, Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        if (jsonObject.get("success").getAsBoolean()) {
            // If "data" is not an object this throws; a missing "sLPCategories" gives null.
            this.callback.onSuccess(jsonObject.get("data").getAsJsonObject().get("sLPCategories"));
        } else {
            this.callback.onSuccess(null);
        }
    }
}
