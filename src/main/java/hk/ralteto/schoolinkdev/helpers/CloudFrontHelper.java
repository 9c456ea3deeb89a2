/*
 * Returns APIHttpClient's absolute URL for the path when an API domain is found, and the path
 * unchanged when none is.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class CloudFrontHelper {

    public static String getCloudFrontUrl(Context context, String path) {

        String domain = APIHelper.getApiDomain(context);
        String url = domain != null ? "https://".concat(domain) : null;
        return url != null ? APIHttpClient.getAbsoluteUrl(path) : path;
    }
}
