package hk.ralteto.schoolinkdev;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hk.schoolink.skhycmcj.R;

/**
 * The host's part of a start, for the tests and the launcher: MainActivity started in Robolectric
 * with the stand-in server (TestSchooLinkApplication), the main looper run while the app waits for
 * the server, and the school picker page's part played through the bridge.
 */
public final class AppStart {

    public final TestSchooLinkApplication app = (TestSchooLinkApplication) RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;

    public AppStart() {
        // WorkManager (the sync) runs in the app's main process only.
        app.getApplicationInfo().processName = app.getPackageName();
        // WorkManager keeps its instance in statics, and its start-up provider runs once a JVM: this
        // test's app gets its own, and restoreWorkManager puts back the one there was.
        saved = new Object[]{workManager("sDelegatedInstance", null), workManager("sDefaultInstance", null)};
        // Comes after both statics are nulled, because initialize refuses to run while an instance
        // is already set.
        WorkManager.initialize(app, new Configuration.Builder().build());
        // FileProvider keeps the folders it found in a static cache: this test's app has its own.
        try {
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static, so only one AppStart may exist between constructor and restore. A second one would
     * overwrite the saved instances with this test's own.
     */
    private static Object[] saved;

    /**
     * Sets the named static of WorkManagerImpl to value and returns what it held before.
     */
    private static Object workManager(String field, Object value) {
        try {
            Field instance = WorkManagerImpl.class.getDeclaredField(field);
            instance.setAccessible(true);
            Object old = instance.get(null);
            instance.set(null, value);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts back what the last constructor saved, so it must run after that constructor.
     */
    public static void restoreWorkManager() {
        workManager("sDelegatedInstance", saved[0]);
        workManager("sDefaultInstance", saved[1]);
    }

    public MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    /** Starts the app as the launcher does, or as a tapped notification does with its extras. */
    public MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before returning.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds costs a single
        // idle.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs whatever the final round posted before the condition is judged. So
        // waitFor(() -> true) just runs the main looper once.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("The app did not get there in 20 s");
        }
    }

    /** Waits for the sync that a landing starts (SyncWorker) to fetch every user's messages. */
    public void awaitSync() {
        // An unset preference reads as true, which counts as not synced yet.
        waitFor(() -> !PreferenceHelper.getSharedPreferences(app).getBoolean("firstTimeLogin", true));
    }

    public Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /** The school picker page's part: it hands the chosen school to the app's selectCustomer. */
    public void chooseSchool(int customerID) throws Exception {
        pickSchool(customerID);
        waitFor(() -> shown() instanceof LoginFragment && shown().getView() != null);
    }

    /** The picker page's part alone: the page hands the school (a main school or a sub-school) to selectCustomer. */
    public void pickSchool(int customerID) throws Exception {
        // The page's load must be under way before it can call back into the app.
        waitFor(() -> shown() instanceof SelectCustomerFragment && shadowOf(((SelectCustomerFragment) shown()).webView).getLastLoadedUrl() != null);
        for (JsonElement school : app.server.pageData("/selectCustomer/index").getAsJsonArray()) {
            // Every school with that ID is handed over. If none matches, nothing is handed, and
            // chooseSchool then fails after its 20 s wait.
            if (((JsonObject) school).get("customerID").getAsInt() == customerID) {
                ((SelectCustomerFragment) shown()).webView.call("selectCustomer", school.toString(), null);
            }
        }
    }

    /** Types the user's name and password on the sign-in screen and taps Sign In. */
    public void signIn(String username, String password) {
        // Fails with ClassCastException unless the sign-in screen is shown.
        LoginFragment login = (LoginFragment) shown();
        login.usernameField.setText(username);
        login.passwordField.setText(password);
        login.loginButton.performClick();
    }
}
