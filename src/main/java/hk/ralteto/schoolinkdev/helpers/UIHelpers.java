package hk.ralteto.schoolinkdev.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;

import hk.ralteto.schoolinkdev.models.AppSetting;

/**
 * Colours of the school's app setting and small dialog and HTML helpers.
 */
public class UIHelpers {

    /** Used while no app setting is stored, or its colour does not parse. */
    private static final int DEFAULT_TOP_BAR_COLOR = 0xFF1565C0;

    public static int getTopBarColor(Context context) {
        AppSetting setting = AppSetting.defaultSetting();
        return parseColor(setting != null ? setting.colorTone : null, DEFAULT_TOP_BAR_COLOR);
    }

    public static int getButtonColor(Context context) {
        AppSetting setting = AppSetting.defaultSetting();
        return parseColor(setting != null ? setting.buttonColor : null, getTopBarColor(context));
    }

    public static int getButtonTextColor(Context context) {
        AppSetting setting = AppSetting.defaultSetting();
        return parseColor(setting != null ? setting.buttonTextColor : null, Color.WHITE);
    }

    /**
     * Shows a dialog with the two texts and OK and Cancel; OK runs onConfirm. Callers may be on
     * any thread (e.g. an HTTP callback): the dialog is posted to the UI thread.
     */
    public static void showConfirmDialog(final Activity activity, final int titleRes, final int messageRes, final Runnable onConfirm) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(titleRes)
                        .setMessage(messageRes)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            if (onConfirm != null) {
                                onConfirm.run();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    /** Wraps an HTML fragment (a message body) in a page that fits the screen width. */
    public static String getHTML(String body) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<style>img{max-width:100%;height:auto;}</style></head><body>" + body + "</body></html>";
    }

    /** "#1565C0" or "1565C0"; the fallback when the text is empty or no colour. */
    private static int parseColor(String color, int fallback) {
        if (color == null || color.trim().isEmpty()) {
            return fallback;
        }
        try {
            String value = color.trim();
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
