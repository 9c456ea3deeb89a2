package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Handler for getPages. On success the "data" array is stored through PortfolioPages before the
 * caller is told.
 */
class PortfolioManager$13 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public PortfolioManager$13(AppManager.CompletionCallback completionCallback) {
        this.callback = completionCallback;
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onException(int i, Exception exc) {
        exc.printStackTrace();
        this.callback.onFailure();
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onGetData(int i, Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        if (jsonObject.get("success").getAsBoolean()) {
            // Storage must finish before onSuccess, since callers read the stored pages then.
            PortfolioPages.handleMultiplePages(jsonObject.get("data").getAsJsonArray());
            this.callback.onSuccess();
            return;
        }
        this.callback.onFailure();
    }
}
