package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for getYears; the only portfolio handler that checks both status and a null body.
 */
class PortfolioManager$14 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public PortfolioManager$14(AppManager.GetJsonCallback getJsonCallback) {
        this.callback = getJsonCallback;
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onException(int i, Exception exc) {
        // No stack trace is printed here, unlike most handlers.
        this.callback.onError(exc);
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onGetData(int i, Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        if (i == 200 && jsonObject != null) {
            if (jsonObject.get("success").getAsBoolean()) {
                // The result is discarded; the call has no effect.
                jsonObject.get("data").toString();
                this.callback.onSuccess(jsonObject.get("data"));
                return;
            }
        }
        // Non-200, null body or false "success" all end in onSuccess(null).
        this.callback.onSuccess(null);
    }
}
