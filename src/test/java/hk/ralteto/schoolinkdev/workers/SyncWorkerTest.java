package hk.ralteto.schoolinkdev.workers;

import static hk.ralteto.schoolinkdev.Fixtures.signIn;
import static hk.ralteto.schoolinkdev.Fixtures.userTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SyncWorker, run by WorkManager, fetching the message list from a test server. */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServerAndWorkManager() throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.start();
        HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build();
        APIHttpClient.getInstance().client = new OkHttpClient.Builder()
                .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager()).build();
        APIHttpClient.baseUrl = "https://localhost:" + server.getPort();

        // Android names the default process after the package, and WorkManager runs work only
        // there; Robolectric leaves the name empty and starts no provider by itself.
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void fetchesThePagesOfTheOnlyUserAndEndsOnAFailedPage() throws Exception {
        userTypes("[{\"typeID\":10,\"name\":\"Parent\",\"messageTypes\":\"5\"}]");
        signIn(10);
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"total\":2,\"data\":[{\"message\":{\"messageID\":100,"
                + "\"status\":\"Completed\",\"messageTypeID\":5,\"title\":\"Trip\",\"body\":\"Form\"},\"messageStatus\":"
                + "[{\"statusID\":1000,\"appUserID\":1,\"read\":0,\"isDeleted\":0}]}]}"));
        server.enqueue(new MockResponse().setBody("{\"success\":false}"));

        SharedPreferences preferences = PreferenceHelper.getSharedPreferences(app);
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setInputData(new Data.Builder().putBoolean("fetchMessages", false).build()).build());
        for (int i = 0; i < 200 && preferences.getBoolean("firstTimeLogin", true); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        RecordedRequest first = server.takeRequest();
        assertEquals("/api/getMessageList", first.getPath());
        assertTrue(first.getBody().readUtf8().contains("page=0"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("page=1"));
        assertEquals(1, Messages.countUnreadMessage(5, 1));
        // The failed second page still ends the sync, which marks the first full fetch done.
        assertFalse(preferences.getBoolean("firstTimeLogin", true));
    }
}
