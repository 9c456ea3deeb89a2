/*
 * Handles one push bundle per work item: onHandleWork sets up the app tracker, the API client and
 * the database, loads the default user and passes the intent's extras to a new
 * PushNotificationHelper. Without a default user the work ends with nothing shown. The full setup
 * runs again for each item.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.activeandroid.ActiveAndroid;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.base.BaseNotificationJobIntentService;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

public class PushHandleJobIntentService extends BaseNotificationJobIntentService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        SchooLinkApplication app = (SchooLinkApplication)getApplication();
        // Called only for its effect on the application; the returned tracker is not kept.
        app.getTracker();

        APIHttpClient.getInstance().init(this);
        ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));

        AppUser user = AppUser.getDefaultUser();
        // No default user means nobody to notify, so the bundle is dropped.
        if (user == null) {
            return;
        }

        this.notificationHelper = getNotificationHelper(this);
        // Built with true here, while the MQTT services pass false.
        this.pushNotificationHelper = new PushNotificationHelper(this.notificationHelper, this, true);
        this.pushNotificationHelper.handlePushBundle(intent.getExtras());
    }
}
