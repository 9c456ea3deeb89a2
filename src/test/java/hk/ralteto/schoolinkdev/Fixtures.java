package hk.ralteto.schoolinkdev;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Server-shaped JSON and stored users for the tests. */
public final class Fixtures {

    public static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    public static JsonArray array(String text) {
        return JsonParser.parseString(text).getAsJsonArray();
    }

    /** A user as /api/getUserInfo and /api/getRelatedUsers send it. */
    public static JsonObject userJson(int userID, int userTypeID, String nameEng) {
        // Derived fields follow the ID: userJson(2, 6, "Related2") has username "u2" and apiToken
        // "token2".
        return json("{\"userID\":" + userID + ",\"userTypeID\":" + userTypeID + ",\"username\":\"u" + userID
                + "\",\"nameEng\":\"" + nameEng + "\",\"nameChi\":null,\"nameSChi\":null,\"preferredLanguage\":\"en\","
                + "\"isGuest\":0,\"userPic\":null,\"apiToken\":\"token" + userID + "\"}");
    }

    /** Stores the signed-in user and, after it, related users of the given types (user IDs 2, 3 ...). */
    public static AppUser signIn(int userTypeID, int... relatedTypeIDs) {
        AppUser.updateDefaultUser(userJson(1, userTypeID, "Default"));
        JsonArray related = new JsonArray();
        // The default user comes first in the related list too. The others get IDs from 2 up, so
        // signIn(1, 6, 6) adds users 2 and 3.
        related.add(userJson(1, userTypeID, "Default"));
        for (int i = 0; i < relatedTypeIDs.length; i++) {
            related.add(userJson(i + 2, relatedTypeIDs[i], "Related" + (i + 2)));
        }
        AppUser.handleJSONArray(related);
        return AppUser.getDefaultUser();
    }

    /** Stores user types as /api/getCustomerInfo sends them, e.g. {"typeID":1,"name":"Parent",...}. */
    public static void userTypes(String jsonArray) {
        AppUserTypes.handleJSONArray(RuntimeEnvironment.getApplication(), array(jsonArray));
    }

    /** The school server's stand-in that the test Application started. */
    public static StandInServer server() {
        return ((TestSchooLinkApplication) RuntimeEnvironment.getApplication()).server;
    }

    /** A CompletionCallback to wait on: true for onSuccess, false for onFailure. */
    public static final class Done implements AppManager.CompletionCallback {
        /**
         * Only the first callback counts: complete ignores any later one.
         */
        private final CompletableFuture<Boolean> result = new CompletableFuture<>();

        @Override
        public void onSuccess() {
            result.complete(true);
        }

        @Override
        public void onFailure() {
            result.complete(false);
        }

        public boolean get() throws Exception {
            // Waits up to 10 s and throws TimeoutException if neither callback came.
            return result.get(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Signs in at the stand-in as the login screen does (POST /api/login with the md5 hex of the
     * password) and stores the user as the default one.
     */
    public static AppUser login(String username, String password) throws Exception {
        CompletableFuture<JsonObject> user = new CompletableFuture<>();
        APIHttpClient.post("/api/login", Map.of("username", username, "password", APIHelper.md5Hex(password)),
                new APIHttpClient.FutureCallback<JsonObject>() {
                    @Override
                    public void onGetData(int statusCode, JsonObject data) {
                        // The user sits under "data" in the login reply.
                        user.complete(data.getAsJsonObject("data"));
                    }

                    @Override
                    public void onException(int statusCode, Exception e) {
                        user.completeExceptionally(e);
                    }
                });
        // Waits up to 10 s. A failure from onException arrives here wrapped in an
        // ExecutionException.
        AppUser.updateDefaultUser(user.get(10, TimeUnit.SECONDS));
        return AppUser.getDefaultUser();
    }
}
