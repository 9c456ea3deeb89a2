/*
 * Wraps the server's booking endpoints. Each public method sends a GET or a form POST through
 * APIHttpClient, or through RestClient for the filtered resource list, and pairs it with a small
 * callback class that unpacks the JSON reply. Most callbacks read the reply's "success" flag and
 * hand the "data" element to a GetJsonCallback, passing null when the flag is false, so callers
 * must read a null result as a refused request rather than an error. Transport exceptions are
 * printed and forwarded as onError, or as onFailure for the page loader. getBookingPages stores
 * what it receives through BookingPages and reports only completion.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import okhttp3.FormBody;

public class BookingManager {

    /**
     * The user ID goes both into the path and into the form body.
     */
    public static void getBookableResourceTypes(int userId, final AppManager.GetJsonCallback callback) {
        // %d formats the ID into the query string, so a userId of 42 gives "?userID=42".
        APIHttpClient.post(String.format("/api/getBookableResourceTypes?userID=%d", userId), new FormBody.Builder().add("userID", userId + "").build(), new BookableResourceTypesCallback(callback));
    }

    public static void getBookingPages(final AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingPages", new BookingPagesCallback(callback));
    }

    public static void getBookingSemester(final AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingSemester", new BookingSemesterCallback(callback));
    }

    /**
     * data goes out as one form field exactly as given. Whatever structure it holds is built by
     * the caller.
     */
    public static void getBookableResources(String data, final AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/getBookableResources", new FormBody.Builder().add("data", data).build(), new BookableResourcesCallback(callback));
    }

    /**
     * The user ID is read from AppUser.getDefaultUser() at call time, not passed in. If that call
     * returns null, reading userID throws NullPointerException before any request is sent.
     */
    public static void saveBookingRequests(String form, String data, final AppManager.GetJsonCallback callback) {
        AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/saveBookingRequests",
                new FormBody.Builder()
                        .add("userID", Integer.toString(user.userID))
                        .add("form", form)
                        .add("data", data)
                        .build(), new SaveBookingRequestsCallback(callback));
    }

    /**
     * The caller builds the whole form, so the field names this endpoint receives are chosen
     * outside this class.
     */
    public static void getBookingPeriods(FormBody formBody, final AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/getBookingPeriods", formBody, new BookingPeriodsCallback(callback));
    }

    public static void getBookingResources(int resourceTypeId, final AppManager.GetJsonCallback callback) {
        // The filter and sort are JSON arrays written straight into the query string. They select
        // rows whose resourceTypeID equals the argument and whose restricted flag is "0", sorted
        // by resourceName ascending. For resourceTypeId 5, the first filter clause reads
        // {"property":"resourceTypeID","value":5,"operator": "="}.
        String url = "/rest/bookingResources?filter=[{\"property\":\"resourceTypeID\",\"value\":" + resourceTypeId + ",\"operator\": \"=\"}," +
                "{\"property\":\"restricted\",\"value\":\"0\",\"operator\": \"=\"}]&sort=[{\"property\":\"resourceName\", \"direction\": \"ASC\"}]";

        RestClient.getRestJsonObject(url, new BookingResourcesCallback(callback));
    }

    /**
     * As in saveBookingRequests, the user ID comes from the default user rather than from the
     * caller.
     */
    public static void getPendingBookings(final AppManager.GetJsonCallback callback) {
        AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/getPendingBookings",
                new FormBody.Builder()
                        .add("userID", Integer.toString(user.userID))
                        .build(), new PendingBookingsCallback(callback));
    }

    public static void getBookingTimetableDays(final AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingTimetableDays", new BookingTimetableDaysCallback(callback));
    }

    /**
     * Sets the shape most classes below follow: it holds the caller's callback, prints transport
     * exceptions and forwards them, and forwards "data" only after checking "success".
     */
    static class BookableResourceTypesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public BookableResourceTypesCallback(AppManager.GetJsonCallback callback) {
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
                // Gson's get returns null for a missing key, so a reply without "success" throws
                // here. That exception, like a non-boolean flag, is caught and sent to onError
                // instead of leaving onGetData.
                if (jsonObject.get("success").getAsBoolean()) {
                    getJsonCallback.onSuccess(jsonObject.get("data"));
                } else {
                    getJsonCallback.onSuccess(null);
                }
            } catch (Exception e) {
                getJsonCallback.onError(e);
            }
        }
    }

    static class BookingResourcesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public BookingResourcesCallback(AppManager.GetJsonCallback callback) {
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
                if (jsonObject.get("success").getAsBoolean()) {
                    // Unwraps one level deeper than the other callbacks. The REST reply nests the
                    // list as data.bookingResources, and that element, not data, reaches
                    // onSuccess.
                    getJsonCallback.onSuccess(jsonObject.get("data").getAsJsonObject().get("bookingResources"));
                } else {
                    getJsonCallback.onSuccess(null);
                }
            } catch (Exception e) {
                getJsonCallback.onError(e);
            }
        }
    }

    static class BookingSemesterCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public BookingSemesterCallback(AppManager.GetJsonCallback callback) {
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
            // There is no try/catch here, so an exception from reading "success" propagates to
            // whatever invoked onGetData rather than to the caller's onError.
            b = jsonObject.get("success").getAsBoolean();
            AppManager.GetJsonCallback getJsonCallback = this.callback;
            if (b) {
                getJsonCallback.onSuccess(jsonObject.get("data"));
            } else {
                getJsonCallback.onSuccess(null);
            }
        }
    }

    static class BookingTimetableDaysCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public BookingTimetableDaysCallback(AppManager.GetJsonCallback callback) {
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
            // The flag is read unguarded, as in BookingSemesterCallback.
            b = jsonObject.get("success").getAsBoolean();
            AppManager.GetJsonCallback getJsonCallback = this.callback;
            if (b) {
                getJsonCallback.onSuccess(jsonObject.get("data"));
            } else {
                getJsonCallback.onSuccess(null);
            }
        }
    }

    static class BookingPeriodsCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public BookingPeriodsCallback(AppManager.GetJsonCallback callback) {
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
            // The flag is read unguarded, as in BookingSemesterCallback.
            b = jsonObject.get("success").getAsBoolean();
            AppManager.GetJsonCallback getJsonCallback = this.callback;
            if (b) {
                getJsonCallback.onSuccess(jsonObject.get("data"));
            } else {
                getJsonCallback.onSuccess(null);
            }
        }
    }

    static class BookableResourcesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public BookableResourcesCallback(AppManager.GetJsonCallback callback) {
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
            // The flag is read unguarded, as in BookingSemesterCallback.
            b = jsonObject.get("success").getAsBoolean();
            AppManager.GetJsonCallback getJsonCallback = this.callback;
            if (b) {
                getJsonCallback.onSuccess(jsonObject.get("data"));
            } else {
                getJsonCallback.onSuccess(null);
            }
        }
    }

    static class SaveBookingRequestsCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public SaveBookingRequestsCallback(AppManager.GetJsonCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onError(exc);
        }

        @Override
        public final void onGetData(int i, Object obj) {
            // Passes the whole reply on, "success" flag included, without checking it. The caller
            // decides what a false flag means.
            this.callback.onSuccess((JsonObject) obj);
        }
    }

    static class PendingBookingsCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public PendingBookingsCallback(AppManager.GetJsonCallback callback) {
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
                // Here a false "success" becomes onError(null) rather than onSuccess(null), so the
                // caller's error handler must accept a null exception.
                getJsonCallback.onError(null);
            }
        }
    }

    /**
     * Reports to a CompletionCallback. The parsed pages go into BookingPages rather than back to
     * the caller.
     */
    static class BookingPagesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public BookingPagesCallback(AppManager.CompletionCallback callback) {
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
            b = jsonObject.get("success").getAsBoolean();
            AppManager.CompletionCallback completionCallback = this.callback;
            if (!b) {
                completionCallback.onFailure();
            } else {
                // The pages are stored before onSuccess fires, so the caller's success handler can
                // read them from BookingPages. A "data" value that is not an array throws here,
                // and then neither callback method runs.
                BookingPages.handleMultiplePages(jsonObject.get("data").getAsJsonArray());
                completionCallback.onSuccess();
            }
        }
    }
}
