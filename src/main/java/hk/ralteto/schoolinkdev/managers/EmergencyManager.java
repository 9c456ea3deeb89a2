package hk.ralteto.schoolinkdev.managers;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Thin wrappers that post form-encoded emergency requests; each hands the response to a matching
 * EmergencyManager$N handler, which maps it onto the caller's GetJsonCallback.
 */
public class EmergencyManager {

    public static void getFloorsSituations(int userId, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", String.valueOf(userId))
                .build();

        // The reply's "data" is expected to be a JSON object here; a false "success" reaches the
        // caller as onSuccess(null).
        APIHttpClient.post("/api/getEmergencyFloorsSituations", formBody, new EmergencyManager$1(callback));
    }

    public static void getLocations(int floorID, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("floorID", String.valueOf(floorID))
                .build();

        // Unlike getFloorsSituations, this handler expects "data" to be a JSON array.
        APIHttpClient.post("/api/getEmergencyLocations", formBody, new EmergencyManager$2(callback));
    }

    /**
     * userID is a String here but an int in the sibling methods; it is sent as given.
     */
    public static void insertRecord(String userID, int locationID, int situationID, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", userID)
                .add("locationID", String.valueOf(locationID))
                .add("situationID", String.valueOf(situationID))
                .build();

        APIHttpClient.post("/api/insertEmergencyRecord", formBody, new EmergencyManager$3(callback));
    }

    /**
     * Only this request's handler checks the HTTP status before reading the body.
     */
    public static void acknowledgeRecord(int userID, int recordID, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", String.valueOf(userID))
                .add("recordID", String.valueOf(recordID))
                .build();
        APIHttpClient.post("/api/acknowledgeEmergencyRecord", formBody, new EmergencyManager$4(callback));
    }
}
