package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Stores the booking pages and then reports completion.
 */
class BookingManager$10 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public BookingManager$10(AppManager.CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onException(int i, Exception exc) {
        exc.printStackTrace();
        this.callback.onFailure();
    }

    @Override
    public final void onGetData(int i, Object obj) {
        boolean b;
        JsonObject jsonObject = (JsonObject) obj;
        // There is no try here: a missing "success" field or a non-array "data" throws out of this
        // callback.
        b = jsonObject.get("success").getAsBoolean();
        AppManager.CompletionCallback completionCallback = this.callback;
        if (!b) {
            completionCallback.onFailure();
        } else {
            // The pages are stored before onSuccess so that listeners see the updated data.
            BookingPages.handleMultiplePages(jsonObject.get("data").getAsJsonArray());
            completionCallback.onSuccess();
        }
    }
}
