package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for acknowledgeRecord. Any status other than 200 becomes onError with a generic
 * exception, whatever the body says.
 */
class EmergencyManager$4 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public EmergencyManager$4(AppManager.GetJsonCallback getJsonCallback) {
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
        // The status is checked first, so a non-200 reply is never parsed for "success".
        if (i == 200) {
            if (jsonObject.get("success").getAsBoolean()) {
                this.callback.onSuccess(jsonObject);
            } else {
                this.callback.onSuccess(null);
            }
        } else {
            Exception exc = new Exception("FailResponseForRequest");
            exc.printStackTrace();
            this.callback.onError(exc);
        }
    }
}
