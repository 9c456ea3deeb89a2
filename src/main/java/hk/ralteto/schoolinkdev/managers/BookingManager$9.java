package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Unlike the other booking callbacks, "success" false is reported here as an error.
 */
class BookingManager$9 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$9(AppManager.GetJsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onException(int i, Exception exc) {
        exc.printStackTrace();
        this.callback.onError(exc);
    }

    @Override
    public final void onGetData(int i, Object obj) {
        boolean b;
        JsonObject jsonObject = (JsonObject) obj;
        b = jsonObject.get("success").getAsBoolean();
        AppManager.GetJsonCallback getJsonCallback = this.callback;
        if (b) {
            getJsonCallback.onSuccess(jsonObject.get("data"));
        } else {
            // onError receives a null exception, so handlers must not dereference it.
            getJsonCallback.onError(null);
        }
    }
}
