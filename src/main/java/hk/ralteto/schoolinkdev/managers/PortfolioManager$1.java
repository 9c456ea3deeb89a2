package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for createActivity; hands the whole response object on without reading "success".
 */
class PortfolioManager$1 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public PortfolioManager$1(AppManager.GetJsonCallback getJsonCallback) {
        this.callback = getJsonCallback;
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onException(int i, Exception exc) {
        exc.printStackTrace();
        this.callback.onError(exc);
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onGetData(int i, Object obj) {
        // The cast fails if the client delivers something other than a JsonObject.
        this.callback.onSuccess((JsonObject) obj);
    }
}
