package hk.ralteto.schoolinkdev.managers;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import okhttp3.FormBody;

public class BookingManager {

    /**
     * The user ID goes both into the path and into the form body.
     */
    public static void getBookableResourceTypes(int userId, final AppManager.GetJsonCallback callback) {
        APIHttpClient.post(String.format("/api/getBookableResourceTypes?userID=%d", userId), new FormBody.Builder().add("userID", userId + "").build(), new BookingManager$1(callback));
    }

    /**
     * Uses the completion callback: the result is stored by BookingPages rather than handed to the
     * caller.
     */
    public static void getBookingPages(final AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingPages", new BookingManager$10(callback));
    }

    public static void getBookingSemester(final AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingSemester", new BookingManager$3(callback));
    }

    /**
     * The data string is passed through unchanged as a single form field.
     */
    public static void getBookableResources(String data, final AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/getBookableResources", new FormBody.Builder().add("data", data).build(), new BookingManager$6(callback));
    }

    /**
     * Reads the user ID from the default user, so a default user must exist when this is called.
     */
    public static void saveBookingRequests(String form, String data, final AppManager.GetJsonCallback callback) {
        AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/saveBookingRequests",
                new FormBody.Builder()
                        .add("userID", Integer.toString(user.userID))
                        .add("form", form)
                        .add("data", data)
                        .build(), new BookingManager$7(callback));
    }

    /**
     * The caller builds the whole form body; nothing is added here.
     */
    public static void getBookingPeriods(FormBody formBody, final AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/getBookingPeriods", formBody, new BookingManager$5(callback));
    }

    /**
     * Builds filter and sort JSON inline in the query string: resources of the given type whose
     * restricted flag is "0", sorted by name ascending.
     */
    public static void getBookingResources(int resourceTypeId, final AppManager.GetJsonCallback callback) {
        String url = "/rest/bookingResources?filter=[{\"property\":\"resourceTypeID\",\"value\":" + resourceTypeId + ",\"operator\": \"=\"}," +
                "{\"property\":\"restricted\",\"value\":\"0\",\"operator\": \"=\"}]&sort=[{\"property\":\"resourceName\", \"direction\": \"ASC\"}]";

        RestClient.getRestJsonObject(url, new BookingManager$2(callback));
    }

    /**
     * Like saveBookingRequests, this needs a default user for its ID.
     */
    public static void getPendingBookings(final AppManager.GetJsonCallback callback) {
        AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/getPendingBookings",
                new FormBody.Builder()
                        .add("userID", Integer.toString(user.userID))
                        .build(), new BookingManager$9(callback));
    }

    public static void getBookingTimetableDays(final AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingTimetableDays", new BookingManager$4(callback));
    }
}
