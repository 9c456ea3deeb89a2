package hk.ralteto.schoolinkdev;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.acra.ACRA;

import standin.StandInServer;
import standin.StandInSetup;

/**
 * The Application that Robolectric starts in the tests, in place of the manifest's: the school
 * server's stand-in is started (or reset to its seed), trusted and named in the app's settings
 * before the app builds its HTTP client. ACRA is started as the app starts it, then stops
 * reporting: a crash report would end the test JVM (ACRA exits the process after one).
 */
public class TestSchooLinkApplication extends SchooLinkApplication {

    public StandInServer server;

    @Override
    public void onCreate() {
        try {
            server = StandInSetup.startForApp(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        super.onCreate();
        ACRA.getErrorReporter().setEnabled(false);
    }
}
