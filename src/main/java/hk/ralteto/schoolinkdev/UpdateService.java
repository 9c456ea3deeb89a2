/*
 * Downloads an APK from the URL in the DOWNLOAD_URL extra and hands it to the system package
 * installer. onStartCommand posts a Downloading update notification when customer info exists and
 * enqueues an OkHttp request. ApkDownloadCallback then saves the body in the cache directory,
 * removes the notification, starts the installer and stops the service. On failure it only removes
 * the notification and stops the service. Every notify and cancel here uses tag SchooLinkLog with
 * ID 1, so these calls must keep that same pair to reach the same notification.
 */
package hk.ralteto.schoolinkdev;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.quemb.qmbform.R;

import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class UpdateService extends Service {
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public String downloadUrl;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent, which falls through to START_NOT_STICKY without
        // downloading anything.
        if (intent != null && intent.getExtras() != null) {
            // Configuration
            downloadUrl = intent.getExtras().getString("DOWNLOAD_URL");

            // Set notification
            CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(this);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (customerInfo != null) {
                // Configure the notification
                String channelId = Integer.toString(customerInfo.customerID);

                Intent startIntent = new Intent();
                PendingIntent pendingIntent;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+, PendingIntent.FLAG_IMMUTABLE required
                    pendingIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // The channel ID is the customer ID as text, so customer 12 posts on channel 12.
                notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Downloading update")
                        .setContentIntent(pendingIntent);

                // Start new notification (on the school's channel: none before a school is chosen)
                notificationManager.notify("SchooLinkLog", 1, notificationBuilder.build());
            }

            // Download the APK
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();
            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();
            // enqueue runs the request off the calling thread and calls back on an OkHttp worker
            // thread, so onStartCommand returns at once.
            client.newCall(request).enqueue(new ApkDownloadCallback(this));

            // Return the running state
            return START_STICKY;
        }

        // Not handled intent
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static class ApkDownloadCallback implements Callback {
        public final UpdateService service;

        public ApkDownloadCallback(UpdateService service) {
            this.service = service;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Cancel uses the same tag and ID as the notify call. It has no effect when nothing
            // was posted because customer info was missing.
            service.notificationManager.cancel("SchooLinkLog", 1);
            service.stopSelf();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // An error page is not an APK to install.
            if (!response.isSuccessful()) {
                // Passing through onFailure gives HTTP errors the same cleanup, with the response
                // status in the exception text.
                onFailure(call, new IOException(response.toString()));
                return;
            }
            // The millisecond timestamp gives each download its own name, update_<millis>.apk, in
            // the app's cache directory.
            String fileName = "update_" + System.currentTimeMillis() + ".apk";
            File newApkFile = new File(service.getCacheDir(), fileName);
            BufferedSink sink = Okio.buffer(Okio.sink(newApkFile));
            sink.writeAll(response.body().source());
            // Closing flushes the buffered bytes, so the file is complete before the installer
            // reads it.
            sink.close();

            // Remove the notification
            service.notificationManager.cancel("SchooLinkLog", 1);

            // Install the apk
            Context context = service.getApplicationContext();
            Uri fileUri = Uri.fromFile(newApkFile);
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                // Use content provider to avoid exposing a file:// URI to other apps
                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", newApkFile);
            } else {
                // The installer reads the file:// URI directly, so the file must be readable by it
                newApkFile.setReadable(true, false);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // These locals hold the values of Intent.FLAG_GRANT_READ_URI_PERMISSION and
            // Intent.FLAG_ACTIVITY_NEW_TASK. The grant lets the installer open the content URI,
            // and a new task is needed because a service is not an activity.
            int FLAG_GRANT_READ_URI_PERMISSION = 1;
            int FLAG_ACTIVITY_NEW_TASK = 0x10000000;
            intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION | FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            service.startActivity(intent);

            // Stop the service
            service.stopSelf();
        }
    }
}
