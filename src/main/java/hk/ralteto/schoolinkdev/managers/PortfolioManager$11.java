package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for deleteActivity; passes the full response through and leaves checking "success" to
 * the caller.
 */
class PortfolioManager$11 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public PortfolioManager$11(AppManager.GetJsonCallback getJsonCallback) {
        this.callback = getJsonCallback;
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onException(int i, Exception exc) {
        exc.printStackTrace();
        this.callback.onError(exc);
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onGetData(int i, Object obj) {
        // A null body reaches the caller as onSuccess(null).
        this.callback.onSuccess((JsonObject) obj);
    }
}
