package hk.ralteto.schoolinkdev;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quemb.qmbform.R;

import hk.ralteto.schoolinkdev.models.CustomerInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class UpdateService extends Service {
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public String downloadUrl;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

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
            client.newCall(request).enqueue(new UpdateService$1(this));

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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
