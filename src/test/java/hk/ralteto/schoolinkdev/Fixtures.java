package hk.ralteto.schoolinkdev;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;

import org.robolectric.RuntimeEnvironment;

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
        return json("{\"userID\":" + userID + ",\"userTypeID\":" + userTypeID + ",\"username\":\"u" + userID
                + "\",\"nameEng\":\"" + nameEng + "\",\"nameChi\":null,\"nameSChi\":null,\"preferredLanguage\":\"en\","
                + "\"isGuest\":0,\"userPic\":null,\"apiToken\":\"token" + userID + "\"}");
    }

    /** Stores the signed-in user and, after it, related users of the given types (user IDs 2, 3 ...). */
    public static AppUser signIn(int userTypeID, int... relatedTypeIDs) {
        AppUser.updateDefaultUser(userJson(1, userTypeID, "Default"));
        JsonArray related = new JsonArray();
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
}
