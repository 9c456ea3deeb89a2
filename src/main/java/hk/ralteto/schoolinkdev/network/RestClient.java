/*
 * Sends REST requests that carry username and password headers in place of the key header. It uses
 * its own lazily created instance and OkHttp client, and reuses the static base url and key set by
 * init.
 */
package hk.ralteto.schoolinkdev.network;

import okhttp3.Request;

public class RestClient extends APIHttpClient {

    public static RestClient instance4;

    public RestClient () {
    }

    public static RestClient getRestInstance() {
        if (instance4 == null) {
            instance4 = new RestClient();
        }
        return instance4;
    }

    /**
     * Static, so it hides rather than overrides the parent method; only calls written in
     * RestClient, such as getRestJsonObject, get these headers.
     */
    public static Request.Builder newRequestBuilder(String url) {
        return new Request.Builder()
                .url(url)
                .addHeader("HTTP_X_REST_USERNAME", getRestInstance().username)
                .addHeader("HTTP_X_REST_PASSWORD", getRestInstance().apiKey)
                .addHeader("HTTP_X_REST_VERSION", "2.1");

    }

    public static void getRestJsonObject(String url, FutureCallback callback) {
        Request request = newRequestBuilder(getAbsoluteUrl(url))
                .build();

        getRestInstance().client.newCall(request).enqueue(okJsonObjectCallback(callback));
    }
}
