package hk.ralteto.schoolinkdev;

import java.io.IOException;
import java.io.UncheckedIOException;

import android.content.Context;

import org.acra.ACRA;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import standin.StandInServer;
import standin.StandInSetup;

/**
 * The Application that Robolectric starts in the tests, in place of the manifest's: the school
 * server's stand-in is started (or reset to its seed), trusted and named in the app's settings
 * before the app builds its HTTP client. ACRA is started as the app starts it, but with its own
 * "acra.disable" setting on: a crash report would end the test JVM (ACRA exits the process after one).
 */
public class TestSchooLinkApplication extends SchooLinkApplication {

    public StandInServer server;

    @Override
    public void attachBaseContext(Context base) {
        // Written with commit(), into the default preferences file, before the super call that
        // starts ACRA. That way ACRA finds the setting already on.
        base.getSharedPreferences(base.getPackageName() + "_preferences", MODE_PRIVATE).edit().putBoolean(ACRA.PREF_DISABLE_ACRA, true).commit();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        try {
            server = StandInSetup.startForApp(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        super.onCreate();
    }

    /** Requests still running finish before the database closes, so no answer lands in the next test's. */
    @Override
    public void onTerminate() {
        // Polls every 20 ms for at most 3 s. An interrupt stops the wait, and the app still
        // terminates.
        okhttp3.Dispatcher requests = APIHttpClient.getInstance().client.dispatcher();
        for (long end = System.currentTimeMillis() + 3000; requests.runningCallsCount() > 0 && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        super.onTerminate();
    }
}
