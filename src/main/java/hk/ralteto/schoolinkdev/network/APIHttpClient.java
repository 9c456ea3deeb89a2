/*
 * Sends HTTP requests to the configured API server over one shared OkHttp client and reports
 * results through FutureCallback. init reads the API domain once and fills the static baseUrl,
 * username and apiKey. Each request is built by newRequestBuilder, which adds the key and version
 * headers, using a url that getAbsoluteUrl forms from baseUrl. Calls are enqueued asynchronously,
 * and the ok*Callback adapters turn OkHttp responses into onGetData or onException, parsing bodies
 * leniently as JSON where needed. init must run before any request, so that the url and key are
 * set.
 */
package hk.ralteto.schoolinkdev.network;

import app.wiring.ListStringHelper;

import android.content.Context;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APIHttpClient {

    /**
     * Holds the API domain, the same value baseUrl is built from.
     */
    public static String username;
    public static String baseUrl;
    public static String apiKey;
    public OkHttpClient client;

    public static APIHttpClient instance;

    public static OkHttpClient getHttpClient() {
        return getInstance().client;
    }

    /**
     * Connect and read timeouts are both 120 seconds, so a stalled connection or read fails only
     * after two minutes.
     */
    public APIHttpClient () {
        client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Lazily creates the shared instance, so requests made through getHttpClient reuse one
     * OkHttpClient and its connection pool.
     */
    public static APIHttpClient getInstance() {
        if (instance == null) {
            instance = new APIHttpClient();
        }
        return instance;
    }

    public static void init(Context context) {
        username = APIHelper.getApiDomain(context);
        String domain = APIHelper.getApiDomain(context);
        baseUrl = domain != null ? "https://" + domain : null;
        apiKey = domain != null ? APIHelper.md5Hex(new StringBuilder(domain).reverse().toString()) : null;
    }

    /**
     * The API token of the signed-in (default) user, or null when nobody is signed in.
     */
    public String getToken() {
        AppUser user = AppUser.getDefaultUser();
        return user != null ? user.apiToken : null;
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        // Joins baseUrl with the relative path through ListStringHelper; baseUrl is null until
        // init has found a domain.
        return ListStringHelper.appendToString(new StringBuilder(), getInstance().baseUrl, relativeUrl);
    }

    /**
     * Every request carries the key derived in init and a fixed API version; this method is
     * static, so RestClient's method of the same name does not apply to calls made from this
     * class.
     */
    public static Request.Builder newRequestBuilder(String url) {
        return new Request.Builder()
                .url(url)
                .addHeader("SchooLinkKey", getInstance().apiKey)
                .addHeader("ApiVersion", "2.1");
    }

    @Keep
    public static void getExternalString(String url, FutureCallback<String> callback) {
        // The url is used as given, without the base url
        Request request = newRequestBuilder(url)
                .build();

        getHttpClient().newCall(request).enqueue(okStringCallback(callback));
    }

    public static void getString(String url, FutureCallback<String> callback) {
        Request request = newRequestBuilder(getAbsoluteUrl(url))
                .build();

        getHttpClient().newCall(request).enqueue(okStringCallback(callback));
    }

    /**
     * Each map entry becomes one form field of a form-encoded POST body, and the reply must be a
     * JSON object.
     */
    public static void post(String url, Map<String, String> params, FutureCallback<JsonObject> callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        for(String k: params.keySet()) {
            formBuilder.add(k, params.get(k));
        }

        RequestBody requestBody = formBuilder.build();

        Request request = newRequestBuilder(getAbsoluteUrl(url))
                .post(requestBody)
                .build();

        getHttpClient().newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    public static void post(String url, RequestBody requestBody, FutureCallback<JsonObject> callback) {
        Request request = newRequestBuilder(getAbsoluteUrl(url))
                .post(requestBody)
                .build();

        getHttpClient().newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    public static void getJsonObject(String url, FutureCallback<JsonObject> callback) {
        Request request = newRequestBuilder(getAbsoluteUrl(url))
                .build();

        getHttpClient().newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    @Keep
    public interface APIHttpResponseHandler {
         /**
          * statusCode is the HTTP status for error responses, and 0 or -1 for transport failures,
          * depending on the adapter.
          */
         void onException(int statusCode, Exception e);
    }

    @Keep
    public interface FutureCallback<T> extends APIHttpResponseHandler {
         void onGetData(int statusCode, T data);
    }

    /**
     * OkHttp runs these methods on a background thread, so callers must switch threads before
     * touching the UI.
     */
    public static Callback okStringCallback(FutureCallback<String> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport errors such as timeouts report status 0 here, while the JSON adapters
                // use -1.
                callback.onException(0, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException  {
                if (response.isSuccessful()) {
                    String urlString = response.request().url().toString();
                    callback.onGetData(response.code(), response.body().string());
                } else {
                    callback.onException(response.code(), new Exception(response.message()));
                    // Reading the body after onException consumes and closes it, which releases
                    // the connection.
                    String temp = response.body().string();
                    return;
                }
            }
        };
    }

    public static Callback okJsonObjectCallback(FutureCallback<JsonObject> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onException(-1, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException  {
                if (response.isSuccessful()) {
                    try {
                        String urlString = response.request().url().toString();

                        // A body that parses to an array or primitive throws ClassCastException on
                        // the cast; it is only printed, so in that case neither callback method
                        // runs.
                        JsonObject jsonObject = parseForJsonObject(response.body().string());
                        callback.onGetData(response.code(), jsonObject);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unlike the other adapters, the message also holds the status code, for
                    // example "404 Not Found".
                    callback.onException(response.code(), new Exception(response.code() + " " + response.message()));
                    String temp = response.body().string();
                    return;
                }
            }
        };
    }

    /**
     * Same flow as okJsonObjectCallback, except that the body must be a JSON array and the error
     * message holds only the status text.
     */
    public static Callback okJsonArrayCallback(FutureCallback<JsonArray> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onException(-1, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException  {
                if (response.isSuccessful()) {
                    try {
                        String urlString = response.request().url().toString();

                        JsonArray jsonArray = parseForJsonArray(response.body().string());
                        callback.onGetData(response.code(), jsonArray);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                } else {
                    callback.onException(response.code(), new Exception(response.message()));
                    String temp = response.body().string();
                    return;
                }
            }
        };
    }

    public static JsonArray parseForJsonArray(String json) {
        JsonReader reader = new JsonReader(new StringReader(json));
        // Lenient mode accepts input that strict JSON rejects, such as unquoted names or
        // single-quoted strings; the cast below fails if the top-level value is not an array.
        reader.setLenient(true);
        return (JsonArray)JsonParser.parseReader(reader);
    }

    public static JsonObject parseForJsonObject(String json) {
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setLenient(true);
        return (JsonObject)JsonParser.parseReader(reader);
    }

    public static <T> T parseObject(JsonObject jsonObject, Class<T> clazz) {
        // JSON Parse
        Gson gson = new GsonBuilder()
                .create();

        return gson.fromJson(jsonObject, clazz);
    }
}
