package hk.ralteto.schoolinkdev.managers;

import app.wiring.ListStringHelper;

import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Portfolio calls use two transports: RestClient GETs on /rest paths and form or multipart POSTs
 * on /api paths.
 */
public class PortfolioManager {

    static {
        // The parsed media type is discarded, so this block has no effect on requests.
        MediaType.parse("application/json; charset=utf-8");
    }

    public static void getSections(AppManager.GetJsonCallback callback) {
        RestClient.getRestJsonObject("/rest/SLPSections", new PortfolioManager$5(callback));
    }

    public static void getCategories(AppManager.GetJsonCallback callback) {
        RestClient.getRestJsonObject("/rest/SLPCategories", new PortfolioManager$4(callback));
    }

    public static void getCategoryMap(String sectionId, AppManager.GetJsonCallback callback) {
        // sectionId is joined onto the path by ListStringHelper.concat.
        RestClient.getRestJsonObject(ListStringHelper.concat("/rest/SLPCategoryMap", sectionId), new PortfolioManager$7(callback));
    }

    public static void getRoles(AppManager.GetJsonCallback callback) {
        RestClient.getRestJsonObject("/rest/SLPRoles", new PortfolioManager$8(callback));
    }

    public static void getActivities(int userId, int year, final AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", "" + userId)
                .add("year", "" + year)
                .build();
        APIHttpClient.post("/api/getPortfolioActivities", formBody, new PortfolioManager$6(callback));
    }

    public static void getTemplates(int userId, final AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", "" + userId)
                .build();
        APIHttpClient.post("/api/getPortfolioTemplates", formBody, new PortfolioManager$15(callback));
    }

    /**
     * Uses CompletionCallback; the pages are stored through PortfolioPages, not returned.
     */
    public static void getPages(final AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getPortfolioPages", new PortfolioManager$13(callback));
    }

    public static void getYears(int userId, final AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", Integer.toString(userId))
                .build();
        APIHttpClient.post("/api/getPortfolioYears", formBody, new PortfolioManager$14(callback));
    }

    public static void getApprovalTeachers(int sectionId, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("sectionID", "" + sectionId)
                .build();
        APIHttpClient.post("/api/getPortfolioApprovalTeachers", formBody, new PortfolioManager$16(callback));
    }

    public static void getRecordCount(int userId, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", "" + userId)
                .build();
        APIHttpClient.post("/api/getPortfolioRecordCount", formBody, new PortfolioManager$17(callback));
    }

    /**
     * The caller builds the multipart body; the raw response object is passed through unchecked.
     */
    public static void createActivity(MultipartBody formBody, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/createPortfolioActivity", formBody, new PortfolioManager$1(callback));
    }

    public static void updateActivity(MultipartBody formBody, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/updatePortfolioActivity", formBody, new PortfolioManager$2(callback));
    }

    public static void deleteActivity(String activityId, AppManager.GetJsonCallback callback) {
        String path = ListStringHelper.concat("/rest/SLPActivities", activityId);
        PortfolioManager$11 deleteCallback = new PortfolioManager$11(callback);
        // DELETE is built by hand because RestClient is only used for GETs here; it reuses
        // RestClient's request builder and client.
        Request request = RestClient.newRequestBuilder(APIHttpClient.getAbsoluteUrl(path)).delete().build();
        RestClient.getRestInstance().client.newCall(request).enqueue(APIHttpClient.okJsonObjectCallback(deleteCallback));
    }
}
