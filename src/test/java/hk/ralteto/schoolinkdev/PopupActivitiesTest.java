package hk.ralteto.schoolinkdev;

import static hk.ralteto.schoolinkdev.Fixtures.login;
import static hk.ralteto.schoolinkdev.Fixtures.server;
import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.Fixtures.Done;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.EmergencyManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import hk.schoolink.skhycmcj.R;

/**
 * The screens a push opens at once (its full-screen intent): an emergency alert and a substitution
 * notice, each with its page of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupActivitiesTest {

    private final SchooLinkApplication app = (SchooLinkApplication) RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        Done customer = new Done();
        // Done.get blocks up to 10 seconds; a failure or a timeout fails the test before any
        // sign-in is tried.
        AppManager.getCustomerInfo(app, customer);
        assertTrue(customer.get());
        // The parent, user 102, becomes the default user, whose token the popup pages' URLs carry.
        login("parent", "parent-pass");
        // The device's ringtone, a minute long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Flags of 0 change the ring stream's volume without showing any volume UI.
     */
    private void ringVolume(int volume) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, volume, 0);
    }

    private ReceiveEmergencyActivity emergency(int recordID) {
        // setup() takes the activity through create, start and resume; the web view is awaited
        // because it may be set only after that.
        ReceiveEmergencyActivity activity = Robolectric.buildActivity(ReceiveEmergencyActivity.class,
                new Intent(app, ReceiveEmergencyActivity.class).putExtra("recordID", recordID)).setup().get();
        waitFor(() -> activity.webView != null);
        return activity;
    }

    @Test
    public void anEmergencyAlertShowsItsPageRingsAndConfirmingAcknowledgesIt() throws Exception {
        // The teacher raises a fire alert in the hall.
        CompletableFuture<JsonElement> raised = new CompletableFuture<>();
        EmergencyManager.insertRecord("101", 1, 1, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                raised.complete(data);
            }

            @Override
            public void onError(Exception e) {
                raised.completeExceptionally(e);
            }
        });
        // The new record's ID is read from data.recordID of the insert reply, waiting up to 10
        // seconds.
        int recordID = raised.get(10, TimeUnit.SECONDS).getAsJsonObject().getAsJsonObject("data").get("recordID").getAsInt();
        ringVolume(5);

        ReceiveEmergencyActivity activity = emergency(recordID);
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // The ? is escaped for the regex; the token must follow the record ID and consist of word
        // characters.
        assertTrue(url, url.matches("https://" + server().hostPort + "/en/emergency/view\\?recordID=" + recordID + "&access_token=\\w+"));
        assertTrue(activity.dialog.isShowing());
        // With the ring volume at 5, the alert's sound starts and loops until it is confirmed.
        assertTrue(activity.mediaPlayer.isPlaying());
        assertTrue(activity.mediaPlayer.isLooping());

        activity.dialog.findViewById(R.id.confirmButton).performClick();
        // The acknowledgement goes to the server before the activity closes, so closing is
        // awaited.
        waitFor(activity::isFinishing);
        assertFalse(activity.mediaPlayer.isPlaying());
        // The record on the server now lists the signed-in parent, 102, as having acknowledged it.
        assertEquals("[102]", server().pageData("/emergency/view?recordID=" + recordID).getAsJsonObject().get("acknowledgedUserIDs").toString());
    }

    @Test
    public void aRefusedAcknowledgementClosesTheAlertEvenWithTheRingerSilent() {
        ringVolume(0);
        // The stand-in knows no record 999 and refuses it (404); only a 2xx reply other than 200 is
        // retried.
        ReceiveEmergencyActivity activity = emergency(999);
        // With the ring volume at 0, the player is never started.
        assertFalse(activity.mediaPlayer.isPlaying());
        // As on a device, a call that doesn't fit the player's state throws.
        shadowOf(activity.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        activity.dialog.findViewById(R.id.confirmButton).performClick();
        waitFor(activity::isFinishing);
        // A retry count of 0 shows the 404 was not retried.
        assertEquals(0, activity.retryCount);
    }

    @Test
    public void anAcknowledgementOnlyAcceptedWhileTheAlertIsStillSentOutIsRetriedUntilItIsDone() {
        ringVolume(0);
        // The seed's record 9500 still has two pushes to send: the server accepts (202) until the last is out.
        ReceiveEmergencyActivity activity = emergency(9500);
        activity.dialog.findViewById(R.id.confirmButton).performClick();
        waitFor(activity::isFinishing);

        // Two retries for the two pushes still queued; the final call empties the queue and
        // records user 102.
        assertEquals(2, activity.retryCount);
        JsonObject record = server().pageData("/emergency/view?recordID=9500").getAsJsonObject();
        assertEquals("[]", record.get("queuedUserIDs").toString());
        assertEquals("[102]", record.get("acknowledgedUserIDs").toString());
    }

    @Test
    public void aSubstitutionShowsItsPageAndConfirmingCallsThePagesAcknowledgement() {
        SchedulePopupActivity activity = Robolectric.buildActivity(SchedulePopupActivity.class,
                new Intent(app, SchedulePopupActivity.class).putExtra("substituteScheduleID", 1)).setup().get();
        waitFor(() -> activity.webView != null);
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(url, url.matches("https://" + server().hostPort + "/en/schedule/viewSubstitution/1\\?access_token=\\w+"));

        activity.dialog.findViewById(R.id.confirmButton).performClick();
        // Confirming runs substituteAck() in the page and finishes the activity at once, so no
        // wait is needed before these checks.
        assertEquals("substituteAck();", shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertTrue(activity.isFinishing());
    }
}
