package hk.ralteto.schoolinkdev.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import hk.ralteto.schoolinkdev.MyContextWrapper;
import hk.ralteto.schoolinkdev.fragments.SettingsFragment;

/**
 * Base of the app's activities: screens take the app's language (the one chosen in the settings, or
 * the device's, through MyContextWrapper), and receive the
 * app's own broadcasts (push, chat, sync), which are sent to this package only.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before the base context is attached, so the language is set before MyContextWrapper
        // wraps it.
        SettingsFragment.applyLanguage(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase));
    }

    /** Registers a receiver of the app's own broadcasts; callers unregister it with unregisterReceiver. */
    public Intent registerPackageReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching the receiver. With a
        // null receiver nothing is registered, and only a matching sticky intent, if any, comes
        // back.
        return ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
