package hk.ralteto.schoolinkdev.push;

import static hk.ralteto.schoolinkdev.Fixtures.json;
import static hk.ralteto.schoolinkdev.Fixtures.login;
import static hk.ralteto.schoolinkdev.Fixtures.server;
import static hk.ralteto.schoolinkdev.Fixtures.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import hk.ralteto.schoolinkdev.Fixtures.Done;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** NotificationService: pushes from the stand-in's MQTT broker, on a device without a push service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final SchooLinkApplication app = (SchooLinkApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aMessagePushFromTheBrokerFetchesTheMessageAndNotifies() throws Exception {
        Done customer = new Done(), registered = new Done();
        AppManager.getCustomerInfo(app, customer);
        assertTrue(customer.get());
        login("parent", "parent-pass");
        AppManager.registerUserDevice(app, registered);
        assertTrue(registered.get());

        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        server().pushTo(102, json("{\"messageID\":\"1002\",\"messageTypeID\":\"1\",\"messageTitle\":\"Lunch menu survey\",\"users\":\"102\"}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        service.destroy();

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Lunch menu survey", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Lunch menu survey", Messages.findMessage(1002, 102).title);
    }
}
