/*
 * Checks the server for a newer app version and, when there is one, offers the user an update
 * through a confirm dialog. The server's "data" object gives the latest version, a Google Play
 * link and a direct download link. With no Play link, or with neither Google Play nor Huawei
 * services present, confirming starts UpdateService with the download link. When a Play link
 * exists and Google Play is available, the store page is fetched and its listed version is
 * compared again before prompting. activity must be set before checkForUpdates is called.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.UpdateService;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class UpdateManager {

    /**
     * Used as the Context for version lookups, service checks, dialogs and starting the service or
     * store intent, so it must be non-null when the callbacks run.
     */
    public MainActivity activity;

    public final void checkForUpdates() {
        APIHttpClient.getJsonObject("/api/checkUpdates", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object response) {
                // The response must be a JsonObject holding a "data" object with Version,
                // GooglePlayURL and downloadLink; a missing key throws inside this callback.
                JsonObject obj = ((JsonObject) response).get("data").getAsJsonObject();
                String version = obj.get("Version").getAsString();

                // A positive result is treated as the server version being newer than the
                // installed one; equal or older versions show nothing.
                if ( SystemHelper.compareVersions(version, SystemHelper.getVersionName(activity)) > 0 ) {
                    final String googlePlayUrl = obj.get("GooglePlayURL").getAsString();

                    // For example, an empty GooglePlayURL always takes the direct download path,
                    // even on a device with Google Play.
                    if ( googlePlayUrl.isEmpty() || (!SystemHelper.isGooglePlayAvailable(activity) && !SystemHelper.isHuaweiServicesAvailable(activity)) ) {
                        String downloadLink = obj.get("downloadLink").getAsString();

                        UIHelpers.showConfirmDialog(activity, R.string.update_title, R.string.update_message_google, new Runnable() {
                            @Override
                            public void run() {
                                // UpdateService downloads the APK and opens the installer.
                                Intent i = new Intent(activity, UpdateService.class).putExtra("DOWNLOAD_URL", downloadLink);
                                activity.startService(i);
                            }
                        });
                    } else if ( !googlePlayUrl.isEmpty() && SystemHelper.isGooglePlayAvailable(activity) ) {
                        APIHttpClient.getExternalString(googlePlayUrl, new APIHttpClient.FutureCallback() {
                            @Override
                            public void onGetData(int statusCode, Object response) {
                                String body = (String) response;
                                String findStr = "itemprop=\"softwareVersion\">";
                                // If the marker is missing, startIndex is -1 and the "</div>"
                                // search starts from the beginning, so the guard below must reject
                                // that case.
                                int startIndex = body.indexOf(findStr);
                                int endIndex = body.indexOf("</div>", startIndex);

                                if ( startIndex == -1 || endIndex == -1 || startIndex >= endIndex ) {
                                    return;
                                }

                                // For a body containing `itemprop="softwareVersion"> 2.3.1
                                // </div>`, this yields "2.3.1".
                                String googleVersion = body.substring(startIndex + findStr.length(), endIndex).trim();

                                if ( SystemHelper.compareVersions(googleVersion, SystemHelper.getVersionName(activity)) > 0 ) {
                                    UIHelpers.showConfirmDialog(activity, R.string.update_title, R.string.update_message_google, new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl));
                                            activity.startActivity(i);
                                        }
                                    });
                                }
                            }

                            // Failures fetching the store page are ignored, so no prompt appears.
                            @Override
                            public void onException(int statusCode, Exception e) {}
                        });
                    }
                }
            }

            // A failed update check only prints the stack trace; the user is not told.
            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
            }
        });
    }

}
