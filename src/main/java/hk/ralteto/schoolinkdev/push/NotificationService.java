/*
 * Keeps an MQTT subscription to a per-device messages topic and turns each incoming JSON payload
 * into a notification, choosing the handler by which key the payload carries. The first start
 * initializes the API client and database, builds the client, connects on a worker thread, sets a
 * repeating two-minute keep-alive alarm and registers a connectivity receiver. Later starts only
 * reconnect a client that is disconnected. Both the alarm and the receiver lead back to
 * onStartCommand, so all reconnection happens there.
 */
package hk.ralteto.schoolinkdev.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.PendingIntentHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.base.BaseNotificationService;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class NotificationService extends BaseNotificationService implements MqttCallback {

    private static final String TOPIC_PREFIX = "/messages/";

    /**
     * Interval of the keep-alive alarm, every 2 minutes
     */
    private static final long KEEP_ALIVE_INTERVAL = 2 * 60 * 1000;

    /**
     * Non-null once the first start has built it; that is what marks the service as set up.
     */
    private MqttClient mqttClient;
    private NetworkConnectionIntentReceiver networkConnectionMonitor;

    private String getTopic() {
        // The prefix plus the device's push topic ID: ID 42 gives /messages/42.
        return TOPIC_PREFIX + SystemHelper.getPushTopicId(this);
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        handleMessage(topic, mqttMessage);
    }

    private void handleMessage(String topic, MqttMessage mqttMessage) {
        // Messages on any other topic are ignored.
        if (topic.equals(this.getTopic())) {
            mqttMessage.toString();
            JsonObject jsonObject = APIHttpClient.parseForJsonObject(mqttMessage.toString());

            // Keys are tested in this order and only the first match is handled, so a payload with
            // both leaveApplicationID and messageID counts as a leave application; a payload with
            // none of these keys is dropped.
            if (jsonObject.has("leaveApplicationID")) {
                this.pushNotificationHelper.handleLeaveApplication(jsonObject);
            } else if (jsonObject.has("messageID")) {
                this.pushNotificationHelper.handleMessage(jsonObject);
            } else if (jsonObject.has("booking")) {
                this.pushNotificationHelper.handleBooking(jsonObject);
            } else if (jsonObject.has("schedule")) {
                this.pushNotificationHelper.handleSchedule(jsonObject);
            } else if (jsonObject.has("emergency")) {
                this.pushNotificationHelper.handleEmergency(jsonObject);
            } else if (jsonObject.has("chat")) {
                // The server's chatMessageID, which a push service's bundle renames (PushDataHelper).
                jsonObject.add("messageID", jsonObject.get("chatMessageID"));
                this.pushNotificationHelper.handleChat(jsonObject);
            } else if (jsonObject.has("contactRecordID")) {
                this.pushNotificationHelper.handleContactRecord(jsonObject);
            } else if (jsonObject.has("leaveReactUrl")) {
                this.pushNotificationHelper.handleLeaveReact(jsonObject);
            } else if (jsonObject.has("portfolio")) {
                this.pushNotificationHelper.handlePortfolio(jsonObject);
            } else if (jsonObject.has("isWebView")) {
                this.pushNotificationHelper.handleWebView(jsonObject);
            }
        }
    }

    @Override
    public void connectionLost(Throwable throwable) {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    @SuppressWarnings("deprecation")
    private void unregisterBroadcastReceivers() {
        if (this.networkConnectionMonitor != null) {
            // Cleared after unregistering so a later register call can add a new receiver.
            unregisterReceiver(this.networkConnectionMonitor);
            this.networkConnectionMonitor = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void registerBroadcastReceivers() {
        // The guard keeps a repeated call from registering a second receiver.
        if (this.networkConnectionMonitor == null) {
            this.networkConnectionMonitor = new NetworkConnectionIntentReceiver();
            registerReceiver(
                    this.networkConnectionMonitor,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            );
        }
    }

    private void keepAlive() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setClass(this, NotificationService.class);
        intent.setAction("notification." + getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntentHelper.getServicePendingIntent(this, intent);

        int alarmType = AlarmManager.RTC_WAKEUP;
        // The first alarm fires two minutes from now and then every KEEP_ALIVE_INTERVAL (120000
        // ms); each firing restarts the service, which reconnects a dropped client.
        long timeToRefresh = System.currentTimeMillis() + KEEP_ALIVE_INTERVAL;
        alarmManager.setRepeating(alarmType, timeToRefresh, KEEP_ALIVE_INTERVAL, pendingIntent);
    }

    private void subscribe() throws MqttException {
        // Without a push topic ID the client connects but joins no topic, and subscribing is only
        // tried again on a later connect.
        if (SystemHelper.getPushTopicId(this)!= null) {
            // QoS 1 is at least once, so the same payload can arrive more than once.
            this.mqttClient.subscribe(this.getTopic(), 1);
        }
    }

    @Override
    public void onDestroy() {
        if (this.mqttClient != null) {
            try {
                // A connect still waiting for the broker takes no DISCONNECT, so the stop waits for
                // no work in flight and at most 1 s for the DISCONNECT to go before it drops the link.
                this.mqttClient.disconnectForcibly(0, 1000);
            } catch (MqttException e) {
                e.printStackTrace();
            }

            this.unregisterBroadcastReceivers();
        }

        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Online only with an active network that is both available and connected.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setKeepAliveInterval(30);
        connectOptions.setUserName("mqtt_user");
        connectOptions.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
        // Connecting waits for the broker, so it runs off the main thread.
        Runnable connect = () -> {
            try {
                this.mqttClient.connect(connectOptions);
                this.subscribe();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        if (this.mqttClient == null) {

            // The service can be started without the app's screens, for example by
            // PushBootReceiver, so it sets up the API client and database itself before any
            // handler runs.
            APIHttpClient.getInstance().init(this);
            ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));

            this.notificationHelper= getNotificationHelper(this);
            this.pushNotificationHelper = new PushNotificationHelper(this.notificationHelper, this, false);

            String clientId = MqttClient.generateClientId();

            try {
                this.mqttClient = new MqttClient(SystemHelper.getMqttServerUri(this), clientId, new MemoryPersistence());
                this.mqttClient.setCallback(this);

                // If the constructor throws, mqttClient stays null and the next start repeats this
                // setup.
                new Thread(connect).start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.keepAlive();
            this.registerBroadcastReceivers();
        } else if (!this.mqttClient.isConnected()) {
            // A client that exists but has dropped reconnects and subscribes again.
            new Thread(connect).start();
        }

        return Service.START_STICKY;
    }

    public class NetworkConnectionIntentReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast while online restarts the service; onStartCommand does
            // nothing new if the client is still connected.
            if (isOnline()) {
                Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
                startService(serviceIntent);
            }
        }
    }
}
