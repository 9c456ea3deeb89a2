package hk.ralteto.schoolinkdev.workers;

import static hk.ralteto.schoolinkdev.Fixtures.login;
import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.Fixtures.Done;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SyncWorker, run by WorkManager, against the school server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {

    private final SchooLinkApplication app = (SchooLinkApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceHelper.getSharedPreferences(app);

    @Before
    public void startWorkManager() {
        // Android names the default process after the package, and WorkManager runs work only
        // there; Robolectric leaves the name empty and starts no provider by itself.
        app.getApplicationInfo().processName = app.getPackageName();
        // androidx.startup's provider runs its initializers, WorkManager's among them, under this
        // authority.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    private void sync() {
        // Returns at once. The tests wait on what the worker writes.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).build());
    }

    @Test
    public void syncsUsersDeviceAndMessagesThenOnlyTheUpdatedMessages() throws Exception {
        Done customer = new Done();
        AppManager.getCustomerInfo(app, customer);
        assertTrue(customer.get());
        AppUser parent = login("parent", "parent-pass");
        // A stale local name, so the test can see the sync overwrite it from the server.
        parent.nameEng = "Stale";
        parent.save();

        sync();
        // The worker clears firstTimeLogin at the end of a run, even when a message list fails, so
        // both tests wait on it.
        waitFor(() -> !preferences.getBoolean("firstTimeLogin", true));
        assertFalse(preferences.getBoolean("firstTimeLogin", true));
        assertEquals(3, MessageTypes.getAllMessageTypes().size());
        assertEquals("Wong Mei Ling", AppUser.getDefaultUser().nameEng);
        assertEquals(2, AppUser.getRelatedUsers().size());
        // The device was registered, and the stand-in kept it: verifying it let the messages come,
        // the parent's over three pages (five entries, one a deleted status) and the child's two.
        assertNotNull(preferences.getString("udid", null));
        // Five entries less the one with a deleted status.
        assertEquals(4, new Select().from(Messages.class).where("userID = ?", 102).count());
        assertEquals(2, new Select().from(Messages.class).where("userID = ?", 103).count());

        // A local change to one message, and on the server a reply to another.
        Messages kept = Messages.findMessage(1004, 102);
        kept.title = "Changed here";
        kept.save();
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        APIHttpClient.post("/api/replyMessage", Map.of("userID", "102", "messageID", "1001", "statusID", "5001",
                "userReply", "1", "password", APIHelper.md5Hex("parent-pass")), new APIHttpClient.FutureCallback<JsonObject>() {
                    @Override
                    public void onGetData(int statusCode, JsonObject data) {
                        reply.complete(data);
                    }

                    @Override
                    public void onException(int statusCode, Exception e) {
                        reply.completeExceptionally(e);
                    }
                });
        // The reply must be on the server before the second sync runs.
        assertTrue(reply.get(10, TimeUnit.SECONDS).get("success").getAsBoolean());

        // The second run asks only for what changed since the newest stored update: the reply
        // comes, and the message changed here is not fetched again (a full list would bring it
        // back on its first page, before the reply's).
        sync();
        // Waits until the second run brings the reply down.
        waitFor(() -> Messages.findMessage(1001, 102).hasSimpleReplied());
        assertEquals("1", Messages.findMessage(1001, 102).userReply);
        // Had the full list come again, this title would be back to the server's.
        assertEquals("Changed here", Messages.findMessage(1004, 102).title);
    }

    @Test
    public void aMessageListThatFailsEndsTheSyncInsteadOfBeingAskedForAgain() throws Exception {
        // The start-up provider gives WorkManager to the first test of the class only: this one's app gets its own.
        new AppStart();
        Done customer = new Done();
        AppManager.getCustomerInfo(app, customer);
        assertTrue(customer.get());
        login("parent", "parent-pass");
        AtomicInteger asked = new AtomicInteger();
        // Kept so that the finally block can put the original client back for later tests.
        OkHttpClient client = APIHttpClient.getInstance().client;
        APIHttpClient.getInstance().client = client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/api/getMessageList")) {
                asked.incrementAndGet();
                throw new IOException("unreachable");
            }
            return chain.proceed(chain.request());
        }).build();
        try {
            sync();
            waitFor(() -> !preferences.getBoolean("firstTimeLogin", true));
            // Asked once for each of the parent and the two children.
            assertEquals(3, asked.get());
        } finally {
            APIHttpClient.getInstance().client = client;
            AppStart.restoreWorkManager();
        }
    }

    private int forcedLogouts() {
        // Counts every logout broadcast since the test started, so the second check expects 2.
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += intent.hasExtra("FORCE_LOGOUT") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aDeviceOrAUserThatTheServerDoesNotKnowEndsTheSession() throws Exception {
        AppUser parent = login("parent", "parent-pass");
        // commit, not apply, so the value is written before the worker runs.
        preferences.edit().putString("udid", "forgotten-device").commit();
        sync();
        waitFor(() -> forcedLogouts() == 1);
        assertEquals(1, forcedLogouts());
        // Logging out clears the stored messages.
        assertEquals(0, new Select().from(Messages.class).count());

        parent.userID = 999;
        parent.save();
        sync();
        waitFor(() -> forcedLogouts() == 2);
        assertEquals(2, forcedLogouts());
    }
}
