/*
 * Static one-line wrappers over framework calls for permission checks, icons built from bytes,
 * keystore key specs, StaticLayout building and media descriptions; none of them keep state.
 */
package platform.compat;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.media.MediaDescription;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

import hk.ralteto.schoolinkdev.MainActivity;

/**
 * Thin wrappers around platform API calls.
 */
public abstract class ApiHelper {

    public static boolean shouldShowNotificationRationale(MainActivity instance) {
        // True when the user has already refused the notification permission and the app is
        // expected to explain it before asking again.
        return instance.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
    }

    public static int checkFullScreenPermission(Context context) {
        // Result is PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, not a boolean.
        return context.checkSelfPermission("android.permission.USE_FULL_SCREEN_INTENT");
    }

    public static Icon createIconFromData(int length, byte[] data) {
        // Reads length bytes of data starting at offset 0, so length must lie between 0 and
        // data.length.
        return Icon.createWithData(data, 0, length);
    }

    public static KeyGenParameterSpec.Builder withKeySize256(KeyGenParameterSpec.Builder keyGenParameterSpec) {
        // Mutates and returns the same builder, so the call can be chained.
        return keyGenParameterSpec.setKeySize(256);
    }

    public static KeyGenParameterSpec.Builder newKeyGenBuilder(String s) {
        return new KeyGenParameterSpec.Builder(s, 3);
        // 3 is KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    }

    public static StaticLayout.Builder obtainStaticLayoutBuilder(final CharSequence text, final TextPaint textPaint, final int end) {
        // Text from index 0 up to end is laid out at width Integer.MAX_VALUE, so lines break only
        // at explicit newlines, not by width wrapping.
        return StaticLayout.Builder.obtain(text, 0, end, textPaint, Integer.MAX_VALUE);
    }

    public static void noOp() {
    }

    public static void applyMediaUri(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }

    public static void buildStaticLayout(StaticLayout.Builder staticLayout) {
        staticLayout.build();
    }

    public static void applyTextDirection(final StaticLayout.Builder builder, final TextDirectionHeuristic textDir) {
        builder.setTextDirection(textDir);
    }
}
