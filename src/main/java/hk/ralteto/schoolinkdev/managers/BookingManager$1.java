package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Relays the response of getBookableResourceTypes.
 */
class BookingManager$1 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$1(AppManager.GetJsonCallback callback) {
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
            // A response with "success" false still reaches onSuccess, with null, so callers must
            // check for null.
            if (jsonObject.get("success").getAsBoolean()) {
                getJsonCallback.onSuccess(jsonObject.get("data"));
            } else {
                getJsonCallback.onSuccess(null);
            }
        } catch (Exception e) {
            // A missing or malformed field turns into onError instead of a crash.
            getJsonCallback.onError(e);
        }
    }
}
