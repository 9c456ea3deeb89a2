package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Relays the timetable days and passes null when "success" is false.
 */
class BookingManager$4 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$4(AppManager.GetJsonCallback callback) {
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
        // Not wrapped in try, so a missing "success" field throws to the caller.
        b = jsonObject.get("success").getAsBoolean();
        AppManager.GetJsonCallback getJsonCallback = this.callback;
        if (b) {
            getJsonCallback.onSuccess(jsonObject.get("data"));
        } else {
            getJsonCallback.onSuccess(null);
        }
    }
}
