package com.huawei.hms.push;

// Stand-in for the Huawei HMS push SDK (not served by Maven Central). A push service is not
// rebuilt: HMS Core would bind this service and hand it messages and tokens; here nothing does,
// and the service is a plain one that accepts those calls.

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
