package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Passes the whole response on without checking "success"; the caller has to inspect it.
 */
class BookingManager$7 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$7(AppManager.GetJsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onException(int i, Exception exc) {
        exc.printStackTrace();
        this.callback.onError(exc);
    }

    @Override
    public final void onGetData(int i, Object obj) {
        this.callback.onSuccess((JsonObject) obj);
    }
}
