package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Unwraps data.bookingResources from the REST response.
 */
class BookingManager$2 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$2(AppManager.GetJsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onException(int i, Exception exc) {
        exc.printStackTrace();
        this.callback.onError(exc);
    }

    @Override
    public final void onGetData(int i, Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        AppManager.GetJsonCallback getJsonCallback = this.callback;
        try {
            // "success" false yields onSuccess(null); a missing nested field goes to onError
            // through the catch.
            if (jsonObject.get("success").getAsBoolean()) {
                getJsonCallback.onSuccess(jsonObject.get("data").getAsJsonObject().get("bookingResources"));
            } else {
                getJsonCallback.onSuccess(null);
            }
        } catch (Exception e) {
            getJsonCallback.onError(e);
        }
    }
}
