package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for getTemplates. A false "success" goes to onError(null), so onError implementations
 * must accept a null exception.
 */
class PortfolioManager$15 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public PortfolioManager$15(AppManager.GetJsonCallback getJsonCallback) {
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
        if (jsonObject.get("success").getAsBoolean()) {
            // "data" is passed as is, of any JSON type.
            this.callback.onSuccess(jsonObject.get("data"));
        } else {
            this.callback.onError(null);
        }
    }
}
