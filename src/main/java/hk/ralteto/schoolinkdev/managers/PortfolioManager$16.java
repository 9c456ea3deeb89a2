package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for getApprovalTeachers. When "success" is false the error callback runs.
 */
class PortfolioManager$16 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public PortfolioManager$16(AppManager.GetJsonCallback getJsonCallback) {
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
            // "data" is passed unconverted, so its JSON type is up to the server.
            this.callback.onSuccess(jsonObject.get("data"));
        } else {
            this.callback.onError(new Exception("getApprovalTeachers failed"));
        }
    }
}
