/*
 * Wraps the portfolio endpoints. Lookup tables (sections, categories, category map, roles) are
 * read with RestClient GET calls on /rest paths; per-user data and edits go as form or multipart
 * posts through APIHttpClient; pages come from APIHttpClient.getJsonObject; deletion is an HTTP
 * DELETE sent on RestClient's own client. Each call builds a fresh handler that keeps only the
 * caller's callback and turns the JSON reply into onSuccess or onError, or into
 * onSuccess/onFailure of a CompletionCallback for pages. Handlers disagree on a false "success":
 * some pass null to onSuccess, some call onError, some never read the flag, so callers must follow
 * each method's convention.
 */
package hk.ralteto.schoolinkdev.managers;

import app.wiring.ListStringHelper;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PortfolioManager {

    static {
        MediaType.parse("application/json; charset=utf-8");
    }

    public static void getSections(AppManager.GetJsonCallback callback) {
        // The /rest lookups go through RestClient.getRestJsonObject rather than APIHttpClient;
        // each handler unwraps data and then a member named after the table.
        RestClient.getRestJsonObject("/rest/SLPSections", new SectionsCallback(callback));
    }

    /**
     * The callback receives data.sLPCategories as a JsonElement of whatever JSON kind the server
     * sends.
     */
    public static void getCategories(AppManager.GetJsonCallback callback) {
        RestClient.getRestJsonObject("/rest/SLPCategories", new CategoriesCallback(callback));
    }

    /**
     * The path comes from ListStringHelper.concat of the base path and sectionId, so each section
     * has its own map. The handler reads data.sLPCategoryMap without checking "success".
     */
    public static void getCategoryMap(String sectionId, AppManager.GetJsonCallback callback) {
        RestClient.getRestJsonObject(ListStringHelper.concat("/rest/SLPCategoryMap", sectionId), new CategoryMapCallback(callback));
    }

    /**
     * Same shape as getCategories, unwrapping data.sLPRoles, with a false "success" giving
     * onSuccess(null).
     */
    public static void getRoles(AppManager.GetJsonCallback callback) {
        RestClient.getRestJsonObject("/rest/SLPRoles", new RolesCallback(callback));
    }

    /**
     * Ids become text by string concatenation, so userId 7 and year 5 are sent as userID=7 and
     * year=5. The handler passes the whole "data" member.
     */
    public static void getActivities(int userId, int year, final AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", "" + userId)
                .add("year", "" + year)
                .build();
        APIHttpClient.post("/api/getPortfolioActivities", formBody, new ActivitiesCallback(callback));
    }

    public static void getTemplates(int userId, final AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", "" + userId)
                .build();
        APIHttpClient.post("/api/getPortfolioTemplates", formBody, new TemplatesCallback(callback));
    }

    /**
     * This is a GET with no user id that reports through a CompletionCallback, so the caller
     * receives no data. The pages go to PortfolioPages.handleMultiplePages instead.
     */
    public static void getPages(final AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getPortfolioPages", new PagesCallback(callback));
    }

    /**
     * Integer.toString gives the same text as the "" + id concatenation used by the other methods.
     */
    public static void getYears(int userId, final AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", Integer.toString(userId))
                .build();
        APIHttpClient.post("/api/getPortfolioYears", formBody, new YearsCallback(callback));
    }

    /**
     * Keyed by section rather than by user; sectionId is sent as a decimal string.
     */
    public static void getApprovalTeachers(int sectionId, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("sectionID", "" + sectionId)
                .build();
        APIHttpClient.post("/api/getPortfolioApprovalTeachers", formBody, new ApprovalTeachersCallback(callback));
    }

    public static void getRecordCount(int userId, AppManager.GetJsonCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("userID", "" + userId)
                .build();
        APIHttpClient.post("/api/getPortfolioRecordCount", formBody, new RecordCountCallback(callback));
    }

    /**
     * The caller builds the multipart body, fields and any file parts. It is posted as given, and
     * the reply object reaches onSuccess unchanged, success flag included.
     */
    public static void createActivity(MultipartBody formBody, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/createPortfolioActivity", formBody, new CreateActivityCallback(callback));
    }

    /**
     * Same contract as createActivity, against the update endpoint.
     */
    public static void updateActivity(MultipartBody formBody, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/updatePortfolioActivity", formBody, new UpdateActivityCallback(callback));
    }

    /**
     * Deletion does not use APIHttpClient.post. The path is made absolute with getAbsoluteUrl,
     * RestClient.newRequestBuilder builds a DELETE request, and the request is enqueued on
     * RestClient's client; okJsonObjectCallback parses the body before DeleteActivityCallback sees
     * it.
     */
    public static void deleteActivity(String activityId, AppManager.GetJsonCallback callback) {
        String path = ListStringHelper.concat("/rest/SLPActivities", activityId);
        DeleteActivityCallback deleteCallback = new DeleteActivityCallback(callback);
        Request request = RestClient.newRequestBuilder(APIHttpClient.getAbsoluteUrl(path)).delete().build();
        RestClient.getRestInstance().client.newCall(request).enqueue(APIHttpClient.okJsonObjectCallback(deleteCallback));
    }

    static class CreateActivityCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public CreateActivityCallback(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            // No "success" check: the reply object goes to onSuccess whatever its flag, so the
            // caller must inspect it.
            this.callback.onSuccess((JsonObject) obj);
        }
    }

    static class UpdateActivityCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public UpdateActivityCallback(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            this.callback.onSuccess((JsonObject) obj);
        }
    }

    static class CategoriesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public CategoriesCallback(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            // When "success" is true, "data" must be an object, since getAsJsonObject throws
            // IllegalStateException otherwise.
            if (jsonObject.get("success").getAsBoolean()) {
                this.callback.onSuccess(jsonObject.get("data").getAsJsonObject().get("sLPCategories"));
            } else {
                // A false "success" is delivered as onSuccess(null), whereas SectionsCallback
                // calls onError in that case.
                this.callback.onSuccess(null);
            }
        }
    }

    /**
     * Handler for getSections. It unwraps data.sLPSections; when "success" is false the error
     * callback runs.
     */
    static class SectionsCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public SectionsCallback(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            if (jsonObject.get("success").getAsBoolean()) {
                // data.sLPSections is passed on as a JsonElement without checking its kind.
                this.callback.onSuccess(jsonObject.get("data").getAsJsonObject().get("sLPSections"));
            } else {
                this.callback.onError(new Exception("getSections failed"));
            }
        }
    }

    /**
     * Handler for getActivities. A true "success" reaches onSuccess; otherwise the error callback
     * runs.
     */
    static class ActivitiesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public ActivitiesCallback(AppManager.GetJsonCallback getJsonCallback) {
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
                this.callback.onSuccess(jsonObject.get("data"));
            } else {
                this.callback.onError(new Exception("getActivities failed"));
            }
        }
    }

    static class CategoryMapCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public CategoryMapCallback(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            // Neither "success" nor the presence of data is checked, so a reply without data
            // throws out of onGetData instead of reaching the callback.
            this.callback.onSuccess(((JsonObject) obj).get("data").getAsJsonObject().get("sLPCategoryMap"));
        }
    }

    static class RolesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public RolesCallback(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            if (jsonObject.get("success").getAsBoolean()) {
                this.callback.onSuccess(jsonObject.get("data").getAsJsonObject().get("sLPRoles"));
            } else {
                // As in CategoriesCallback, a false "success" reaches the caller as a null result.
                this.callback.onSuccess(null);
            }
        }
    }

    static class DeleteActivityCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public DeleteActivityCallback(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            // The whole parsed reply is passed on, so the caller decides from its contents whether
            // the delete took effect.
            this.callback.onSuccess((JsonObject) obj);
        }
    }

    static class PagesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public PagesCallback(AppManager.CompletionCallback completionCallback) {
            this.callback = completionCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.callback.onFailure();
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            if (jsonObject.get("success").getAsBoolean()) {
                // handleMultiplePages runs before onSuccess, so the pages have been handed over
                // before the caller is told. "data" must be a JSON array here.
                PortfolioPages.handleMultiplePages(jsonObject.get("data").getAsJsonArray());
                this.callback.onSuccess();
                return;
            }
            // A false "success" and a transport failure both end in onFailure, with no detail for
            // the caller.
            this.callback.onFailure();
        }
    }

    static class YearsCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public YearsCallback(AppManager.GetJsonCallback getJsonCallback) {
            this.callback = getJsonCallback;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            this.callback.onError(exc);
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            JsonObject jsonObject = (JsonObject) obj;
            // The code must be 200 and the body non-null. For example, code 404, a null body or a
            // false "success" all end in onSuccess(null); onError is reached only through
            // onException.
            if (i == 200 && jsonObject != null) {
                if (jsonObject.get("success").getAsBoolean()) {
                    jsonObject.get("data").toString();
                    this.callback.onSuccess(jsonObject.get("data"));
                    return;
                }
            }
            this.callback.onSuccess(null);
        }
    }

    static class TemplatesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public TemplatesCallback(AppManager.GetJsonCallback getJsonCallback) {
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
                // A false "success" calls onError with a null argument, so the caller's onError
                // must accept null.
                this.callback.onSuccess(jsonObject.get("data"));
            } else {
                this.callback.onError(null);
            }
        }
    }

    /**
     * Handler for getApprovalTeachers. When "success" is false the error callback runs.
     */
    static class ApprovalTeachersCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public ApprovalTeachersCallback(AppManager.GetJsonCallback getJsonCallback) {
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
                this.callback.onSuccess(jsonObject.get("data"));
            } else {
                this.callback.onError(new Exception("getApprovalTeachers failed"));
            }
        }
    }

    /**
     * Handler for getRecordCount. A false "success" is reported to the caller through onError.
     */
    static class RecordCountCallback implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public RecordCountCallback(AppManager.GetJsonCallback getJsonCallback) {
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
                this.callback.onSuccess(jsonObject.get("data"));
            } else {
                this.callback.onError(new Exception("getRecordCount failed"));
            }
        }
    }
}
