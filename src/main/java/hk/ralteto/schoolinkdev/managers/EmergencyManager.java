/*
 * Sends four emergency requests as form posts through APIHttpClient.post: the floor and situation
 * lists, the locations on a floor, a new emergency record, and an acknowledgement of a record.
 * Each public method builds its form with ids written as decimal strings and passes a fresh
 * handler that holds only the caller's GetJsonCallback, so calls share no state. Each handler
 * casts the reply to JsonObject, so the post helper must deliver parsed JSON. Handlers differ in
 * what they pass on (data as an object, data as an array, or the whole reply), and a false
 * "success" arrives as onSuccess(null), not onError, so callers must treat a null result as
 * failure.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Thin wrappers that post form-encoded emergency requests; each hands the response to a matching
 * nested *Handler class, which maps it onto the caller's GetJsonCallback.
 */
public class EmergencyManager {

    /**
     * The handler delivers the reply's "data" member as a JsonObject. For userId 42 the form body
     * is userID=42.
     */
    public static void getFloorsSituations(int userId, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", String.valueOf(userId))
                .build();

        APIHttpClient.post("/api/getEmergencyFloorsSituations", formBody, new FloorsSituationsHandler(callback));
    }

    /**
     * The reply's "data" must be a JSON array, because LocationsHandler reads it with
     * getAsJsonArray.
     */
    public static void getLocations(int floorID, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("floorID", String.valueOf(floorID))
                .build();

        APIHttpClient.post("/api/getEmergencyLocations", formBody, new LocationsHandler(callback));
    }

    /**
     * Unlike the other methods, userID arrives as a String and is sent unchanged, while locationID
     * and situationID go through String.valueOf. On success the caller gets the whole reply
     * object, not only its data member.
     */
    public static void insertRecord(String userID, int locationID, int situationID, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", userID)
                .add("locationID", String.valueOf(locationID))
                .add("situationID", String.valueOf(situationID))
                .build();

        APIHttpClient.post("/api/insertEmergencyRecord", formBody, new InsertRecordHandler(callback));
    }

    /**
     * Its handler also requires the code passed to onGetData to be 200 before it reads the body.
     */
    public static void acknowledgeRecord(int userID, int recordID, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", String.valueOf(userID))
                .add("recordID", String.valueOf(recordID))
                .build();
        APIHttpClient.post("/api/acknowledgeEmergencyRecord", formBody, new AcknowledgeRecordHandler(callback));
    }

    static class FloorsSituationsHandler implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public FloorsSituationsHandler(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            // Transport failures are printed and then forwarded unchanged to onError.
            exc.printStackTrace();
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            // The try turns a missing "success" or "data" member, or a "data" that is not an
            // object, into onError instead of an exception escaping onGetData.
            try {
                if (jsonObject.get("success").getAsBoolean()) {
                    this.callback.onSuccess(jsonObject.get("data").getAsJsonObject());
                } else {
                    // A false "success" counts as a completed call with a null result, not as an
                    // error.
                    this.callback.onSuccess(null);
                }
            } catch (Exception e) {
                this.callback.onError(e);
            }
        }
    }

    /**
     * Handler for getLocations. Unlike FloorsSituationsHandler there is no try, so a malformed body throws
     * out of onGetData.
     */
    static class LocationsHandler implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public LocationsHandler(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            if (jsonObject.get("success").getAsBoolean()) {
                this.callback.onSuccess(jsonObject.get("data").getAsJsonArray());
            } else {
                this.callback.onSuccess(null);
            }
        }
    }

    static class InsertRecordHandler implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public InsertRecordHandler(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            if (jsonObject.get("success").getAsBoolean()) {
                // Passes the whole reply, including the "success" flag, so the caller can read any
                // other top-level member.
                this.callback.onSuccess(jsonObject);
            } else {
                this.callback.onSuccess(null);
            }
        }
    }

    static class AcknowledgeRecordHandler implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public AcknowledgeRecordHandler(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            // Only code 200 gets its body read. For example, a 500 produces an Exception with
            // message FailResponseForRequest through onError, whatever the body says.
            if (i == 200) {
                if (jsonObject.get("success").getAsBoolean()) {
                    this.callback.onSuccess(jsonObject);
                } else {
                    this.callback.onSuccess(null);
                }
            } else {
                Exception exc = new Exception("FailResponseForRequest");
                exc.printStackTrace();
                this.callback.onError(exc);
            }
        }
    }
}
