package hk.ralteto.schoolinkdev;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Android's runtime always installs a default uncaught-exception handler, which the app's crash
 * reporter (ACRA) wraps when the Application attaches; a plain JVM has none. Surefire runs this
 * listener first, so the app starts under Robolectric as on a device.
 */
public class UncaughtExceptionHandlerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // A handler already set is kept. This one prints the thread name and the stack trace to
        // stderr.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                e.printStackTrace();
            });
        }
    }
}
