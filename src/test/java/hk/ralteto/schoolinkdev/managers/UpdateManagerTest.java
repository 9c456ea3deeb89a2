/*
 * Robolectric tests cover the update flow. MainActivity's check offers an update when the
 * installed version is older than the server's, accepting the offer starts UpdateService with a
 * DOWNLOAD_URL extra, and a finished download opens the package installer. The installed version
 * is changed by editing Robolectric's package info. Services and activities are only recorded by
 * Robolectric, so the tests start UpdateService by hand. The last test checks
 * SystemHelper.compareVersions on its own.
 */
package hk.ralteto.schoolinkdev.managers;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static hk.ralteto.schoolinkdev.Fixtures.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.app.AlertDialog;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.UpdateService;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The update check that MainActivity runs, and UpdateService's download of the new version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppStart start;

    @After
    public void restoreTheWorkManager() {
        if (start != null) {
            AppStart.restoreWorkManager();
        }
    }

    /**
     * Overwrites the versionName that the package manager reports for this app, which is the value
     * the update check compares against the server's.
     */
    private void installedVersion(String versionName) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    @Test
    public void aNewerVersionIsOfferedAndItsDownloadOpensTheInstallerButTheCurrentOneIsNot() throws Exception {
        // The stand-in offers version 1.0 (seed appVersion) with a download link and no store URL.
        installedVersion("0.9");
        start = new AppStart();
        MainActivity activity = start.start();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click posts work to the main looper; idling the looper runs that work before the
        // started service is read.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        assertEquals("https://" + server().hostPort + "/downloads/app.apk", download.getStringExtra("DOWNLOAD_URL"));
        // Robolectric only records the started service, so the test creates it and calls
        // startCommand itself to make the download happen.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under the authority package name + ".provider", not a
        // plain file path.
        assertEquals(app.getPackageName() + ".provider", install.getData().getAuthority());
        // The downloaded file sits in the cache dir under the URI's last path segment and is not
        // empty.
        assertTrue(new File(app.getCacheDir(), install.getData().getLastPathSegment()).length() > 0);

        // Once the installed version is the server's, a check asks nothing.
        installedVersion("1.0");
        // The activity is set directly so this check can show a dialog without starting
        // MainActivity again.
        UpdateManager check = new UpdateManager();
        check.activity = activity;
        check.checkForUpdates();
        // No running OkHttp calls means the check's request has finished, so any dialog it would
        // show is already up.
        waitFor(() -> APIHttpClient.getHttpClient().dispatcher().runningCallsCount() == 0);
        // The latest dialog is still the first prompt, so this check showed no new one.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDownloadTheServerRefusesIsNotInstalled() {
        // The server has no file at this path, so the download is refused.
        Intent download = new Intent(app, UpdateService.class).putExtra("DOWNLOAD_URL", "https://" + server().hostPort + "/no-such.apk");
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        // Waits until the service stops itself, then confirms that no installer activity was
        // started.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // compareVersions returns a boxed value, so it is cast to int to pick assertEquals(long,
        // long); 10 > 9 here although "1.10" sorts before "1.9" as text.
        assertEquals(1, (int) SystemHelper.compareVersions("1.10", "1.9"));
        assertEquals(-1, (int) SystemHelper.compareVersions("1.9", "1.10"));
        assertEquals(0, (int) SystemHelper.compareVersions("2.0.1", "2.0.1"));
        // The first part decides: 2 > 1, so nothing after it is compared.
        assertEquals(1, (int) SystemHelper.compareVersions("2", "1.9.9"));
        // A version with more parts after an equal start is the newer one.
        assertEquals(-1, (int) SystemHelper.compareVersions("1.2", "1.2.0"));
    }
}
