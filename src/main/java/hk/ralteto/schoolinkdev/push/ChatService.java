/*
 * Keeps an MQTT subscription open for one chat group and rebroadcasts, inside the app, messages
 * sent by other users. onStartCommand needs an intent with a chatGroup extra. The first such start
 * builds the client, connects on a worker thread, sets a repeating two-minute alarm that restarts
 * the service, and registers a connectivity receiver that restarts it when the network returns.
 * Later starts replace the stored group and reconnect only a disconnected client. onDestroy
 * disconnects, unregisters the receiver and cancels the alarm.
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

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.PendingIntentHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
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

public class ChatService extends BaseNotificationService implements MqttCallback {

    /**
     * Null until the first start that carries a group; being non-null is what marks the service as
     * set up.
     */
    public MqttClient mqttClient;
    public NetworkConnectionIntentReceiver networkReceiver;

    public AppUser user;
    /**
     * Replaced on every start with the intent's group, and getTopic reads it, so messageArrived
     * compares against the latest group's topic.
     */
    public ChatGroups chatGroup;

    public String getTopic() {
        // Built from the current API token and group ID: token abc and group 7 give
        // /chatMessages/abc/7.
        return "/chatMessages/" + APIHttpClient.getInstance().getToken() + "/" + this.chatGroup.groupID;
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        // Messages on any other topic are ignored.
        if (topic.equals(this.getTopic())) {
            mqttMessage.toString();
            JsonObject jsonObject = APIHttpClient.parseForJsonObject(mqttMessage.toString());
            int userId = jsonObject.get("userID").getAsInt();

            // Skips the user's own messages so they are not echoed back to the chat screen.
            if (this.user.userID != userId) {
                // Saves or updates the message before it is broadcast.
                ChatMessages message = ChatMessages.createOrUpdateMessage(this.user, jsonObject);

                Intent intent = new Intent("hk.schoolink.chat.service.action");
                intent.putExtra("chatMessage", message);
                // Setting the package keeps the broadcast inside this app.
                intent.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intent);
            }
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
        }

        if (this.networkReceiver != null) {
            unregisterReceiver(this.networkReceiver);
            // Cleared so the null check above matches the registration state.
            this.networkReceiver = null;
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), ChatService.class);
        // Pending-intent matching ignores extras, so this intent does not need the chatGroup extra
        // that the alarm's intent carries.
        PendingIntent pendingIntent = PendingIntentHelper.getServicePendingIntent(this, intent);
        alarmManager.cancel(pendingIntent);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int START_FAILED = Service.START_NOT_STICKY;
        final int START_SUCCESS = Service.START_STICKY;

        // Without a group there is no topic to join, so the start fails, and START_NOT_STICKY
        // keeps the system from restarting the service with a null intent.
        if (intent != null && intent.hasExtra("chatGroup")) {

            MqttConnectOptions connectOptions = new MqttConnectOptions();
            // The broker keep-alive is 30 seconds and is separate from the two-minute alarm.
            connectOptions.setKeepAliveInterval(30);
            connectOptions.setUserName("mqtt_user");
            connectOptions.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
            // Connecting waits for the broker, so it runs off the main thread.
            Runnable connect = () -> {
                try {
                    this.mqttClient.connect(connectOptions);
                    this.getTopic();
                    // QoS 0 is at most once, so messages sent while the client was offline are not
                    // redelivered.
                    this.mqttClient.subscribe(this.getTopic(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            // Read before the null check so every start updates the group.
            this.chatGroup = (ChatGroups) intent.getSerializableExtra("chatGroup");

            if (this.mqttClient == null) {
                // The default user is read once, when the client is built, and messageArrived
                // compares senders against it.
                this.user = AppUser.getDefaultUser();

                this.notificationHelper = getNotificationHelper(this);
                this.pushNotificationHelper = new PushNotificationHelper(this.notificationHelper, this, false);

                // A new random client ID per client, and in-memory persistence, so no session
                // state survives a restart of the process.
                String clientId = MqttClient.generateClientId();

                try {
                    this.mqttClient = new MqttClient(SystemHelper.getMqttServerUri(this), clientId, new MemoryPersistence());
                    this.mqttClient.setCallback(this);

                    // If the constructor throws, mqttClient stays null and the next start runs
                    // this whole setup again.
                    new Thread(connect).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent alarmIntent = new Intent(getApplicationContext(), ChatService.class);
                alarmIntent.putExtra("chatGroup", this.chatGroup);
                PendingIntent pendingIntent = PendingIntentHelper.getServicePendingIntent(this, alarmIntent);

                int alarmType = AlarmManager.RTC_WAKEUP;
                // The first alarm fires two minutes from now and then every 120000 ms; each firing
                // calls onStartCommand with the group, which reconnects only if the client is
                // disconnected.
                long timeToRefresh = System.currentTimeMillis() + (2 * 60 * 1000);
                alarmManager.setRepeating(alarmType, timeToRefresh, 2 * 60 * 1000, pendingIntent);

                // The guard stops a repeated setup, after a failed client build, from registering
                // a second receiver.
                if (this.networkReceiver == null) {

                    this.networkReceiver = new NetworkConnectionIntentReceiver(this.chatGroup);
                    ContextCompat.registerReceiver(
                            this,
                            this.networkReceiver,
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                            ContextCompat.RECEIVER_NOT_EXPORTED
                    );
                }
            } else if (!this.mqttClient.isConnected()) {
                // A client that exists but has dropped reconnects with the same options and
                // subscribes again.
                new Thread(connect).start();
            }

            return START_SUCCESS;
        }

        return START_FAILED;
    }

    @Override
    public void connectionLost(Throwable throwable) {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    public class NetworkConnectionIntentReceiver extends BroadcastReceiver {

        public final ChatGroups chatGroup;

        public NetworkConnectionIntentReceiver(ChatGroups chatGroup) {
            this.chatGroup = chatGroup;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE
            );

            NetworkInfo info = manager.getActiveNetworkInfo();
            // Online only when an active network exists and is both available and connected; a
            // null result means no network.
            boolean isOnline = (
                    info != null &&
                            info.isAvailable() &&
                            info.isConnected()
            );

            if (isOnline) {
                Intent serviceIntent = new Intent(
                        getApplicationContext(),
                        ChatService.class
                );

                // Uses the group captured when the receiver was registered, not the service's
                // current chatGroup.
                serviceIntent.putExtra("chatGroup", this.chatGroup);
                // Goes through onStartCommand, which only reconnects if the client is
                // disconnected.
                startService(serviceIntent);
            }
        }
    }
}
