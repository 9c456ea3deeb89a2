package hk.ralteto.schoolinkdev.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;

/**
 * Colours of the school's app setting and small dialog and HTML helpers.
 */
public class UIHelpers {

    /** Used while no app setting is stored, or its colour does not parse. */
    private static final int DEFAULT_TOP_BAR_COLOR = 0xFF1565C0;

    public static int getTopBarColor(Context context) {
        // Falls back to DEFAULT_TOP_BAR_COLOR when no setting row exists or colorTone is blank or
        // does not parse.
        AppSetting setting = AppSetting.defaultSetting();
        return parseColor(setting != null ? setting.colorTone : null, DEFAULT_TOP_BAR_COLOR);
    }

    public static int getButtonColor(Context context) {
        // An unset button colour follows the top bar colour, so changing that fallback changes the
        // buttons too.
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
                            // onConfirm may be null; OK then only closes the dialog.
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
        // The body goes in as markup, not text. The style keeps wide images from widening the page
        // beyond the screen.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<style>img{max-width:100%;height:auto;}</style></head><body>" + body + "</body></html>";
    }

    // ---------------------------------------------------------------- the screens' helpers

    /** The password dialog of a reply: onConfirm gets the password field, run() is not called. */
    public interface ConfirmPasswordInterface extends Runnable {
        /**
         * run() is inherited from Runnable, so implementers must still define it even though the
         * dialog never calls it.
         */
        void onConfirm(EditText passwordInput);
    }

    /**
     * The message password asked before a message list or message opens: onPasswordChanged gets
     * the server's answer for a right password, then run(); onCancel gets the dialog to close.
     */
    public interface MessageListTabInputPasswordInterface {
        void run();

        void onPasswordChanged(JsonElement result);

        void onCancel(Dialog dialog);
    }

    public static int getTopBarTextColor(Context context) {
        AppSetting setting = AppSetting.defaultSetting();
        return parseColor(setting != null ? setting.titleBarTextColor : null, Color.WHITE);
    }

    public static int getArrowColor(Context context) {
        // Like the buttons, an unset arrow colour follows the top bar colour.
        AppSetting setting = AppSetting.defaultSetting();
        return parseColor(setting != null ? setting.arrowColor : null, getTopBarColor(context));
    }

    /** A colour of the server's data ("#RRGGBB"); white when it has none. */
    public static int getColorFromString(String color) {
        return parseColor(color, Color.WHITE);
    }

    /** The colour lightened towards white: factor 4 keeps a quarter of it. */
    public static int getTintColor(int color, int factor) {
        return Color.rgb(tint(Color.red(color), factor), tint(Color.green(color), factor), tint(Color.blue(color), factor));
    }

    private static int tint(int channel, int factor) {
        // Integer maths per channel. With factor 4, channel 0 gives 0 + 255*3/4 = 191 and 200
        // gives 200 + 55*3/4 = 241. Factor 1 keeps the colour, and factor 0 throws
        // ArithmeticException.
        return channel + (255 - channel) * (factor - 1) / factor;
    }

    public static int dpToPixels(Context context, float dp) {
        // The cast truncates: 1.5dp at density 1.5 is 2.25 pixels and becomes 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void setButtonStyle(Button button, Context context) {
        button.setBackgroundColor(getButtonColor(context));
        button.setTextColor(getButtonTextColor(context));
    }

    public static void setArrowStyle(ImageView arrow, Context context) {
        arrow.setColorFilter(getArrowColor(context));
    }

    /** The school's own background picture behind the view, when its app setting has one. */
    public static void setAppBackground(Activity activity, final View view) {
        AppSetting setting = AppSetting.defaultSetting();
        // Any missing piece leaves the view's current background in place.
        if (view == null || setting == null || !setting.customAppBackground || setting.appBackgroundFile == null || setting.appBackgroundFile.isEmpty()) {
            return;
        }
        // The image loads asynchronously; a failed or cancelled load changes nothing, since only
        // completion is handled.
        ImageLoader.getInstance().loadImage(CloudFrontHelper.getCloudFrontUrl(activity, setting.appBackgroundFile), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View loaded, Bitmap image) {
                view.setBackground(new BitmapDrawable(view.getResources(), image));
            }
        });
    }

    /** A message body with a margin around it. */
    public static String getHTMLWithPadding(String body) {
        // The padding sits inside the body, so the viewport and image rules of getHTML still
        // apply.
        return getHTML("<div style=\"padding:8px\">" + body + "</div>");
    }

    public static void showViewsByTag(View root, String tag) {
        setVisibilityByTag(root, tag, View.VISIBLE);
    }

    public static void hideViewsByTag(View root, String tag) {
        setVisibilityByTag(root, tag, View.GONE);
    }

    /**
     * Walks the whole subtree depth-first, and a matching ViewGroup still has its children
     * searched. The tag is the receiver of equals, so it must not be null, while views without a
     * tag never match.
     */
    private static void setVisibilityByTag(View view, String tag, int visibility) {
        if (tag.equals(view.getTag())) {
            view.setVisibility(visibility);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setVisibilityByTag(((ViewGroup) view).getChildAt(i), tag, visibility);
            }
        }
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showToast(final Activity activity, final String text) {
        // Posted to the UI thread, so background callbacks may call it.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    public static void showMessageDialog(Activity activity, int titleRes, int messageRes, Runnable onClose) {
        showMessageDialog(activity, activity.getString(titleRes), activity.getString(messageRes), onClose);
    }

    /** A dialog with the two texts and OK, which runs onClose (when given). Any thread may call it. */
    public static void showMessageDialog(final Activity activity, final String title, final String message, final Runnable onClose) {
        // Not cancelable, so OK is the only way out and onClose runs whenever the dialog is closed
        // by the user.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onClose != null) {
                        onClose.run();
                    }
                }).show());
    }

    /**
     * No onCancel: Cancel only closes the dialog.
     */
    public static void showConfirmDialog(Activity activity, String title, String message, Runnable onConfirm) {
        showConfirmDialog(activity, title, message, onConfirm, null);
    }

    public static void showConfirmDialog(Activity activity, int titleRes, int messageRes, Runnable onConfirm, Runnable onCancel) {
        showConfirmDialog(activity, activity.getString(titleRes), activity.getString(messageRes), onConfirm, onCancel);
    }

    /**
     * Unlike the int overload without onCancel, onConfirm must not be null here. The dialog stays
     * cancelable, and Back or an outside tap closes it without running onCancel.
     */
    private static void showConfirmDialog(final Activity activity, final String title, final String message, final Runnable onConfirm, final Runnable onCancel) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }).show());
    }

    /** Asks the user's password before a reply is sent; OK hands the password field to onConfirm. */
    public static void showPasswordConfirmDialog(final Activity activity, final int titleRes, final int messageRes, final ConfirmPasswordInterface listener) {
        // The password field is handed to onConfirm, so the caller reads it; either button closes
        // the dialog.
        activity.runOnUiThread(() -> {
            final EditText password = new EditText(activity);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setHint(R.string.password);
            new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes).setView(password)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onConfirm(password))
                    .setNegativeButton(android.R.string.cancel, null).show();
        });
    }

    /**
     * Asks the signed-in user's password (a message type that needs it) and checks it with the
     * server; a right one is kept (as sent, md5) as "messagePassword" for the replies, a wrong one
     * asks again.
     */
    public static void showMessageListTabPasswordInputDialog(final Activity activity, final MessageListTabInputPasswordInterface listener) {
        activity.runOnUiThread(() -> {
            final EditText password = new EditText(activity);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The buttons get null listeners here and real ones once shown, so tapping them does
            // not close the dialog by itself.
            final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.password).setView(password).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null).create();
            // getButton gives the buttons only after the dialog is shown, hence the show listener.
            dialog.setOnShowListener(shown -> {
                // Cancel does not close the dialog; onCancel must dismiss the dialog it is given.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> listener.onCancel(dialog));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    final String plain = password.getText().toString();
                    // Every tap of OK sends its own request, so repeated taps send several checks.
                    AppManager.validatePassword(AppUser.getDefaultUser().userID, plain, new AppManager.GetJsonCallback() {
                        @Override
                        public void onSuccess(JsonElement data) {
                            // The callback may arrive off the UI thread, and the views and
                            // listener are touched only on it.
                            activity.runOnUiThread(() -> {
                                // A null answer counts as a wrong password: the dialog stays open
                                // with an error on the field.
                                if (data == null) {
                                    password.setError(activity.getString(R.string.login_fragment_failed_message));
                                    return;
                                }
                                SharedPreferences preferences = PreferenceHelper.getSharedPreferences(activity);
                                // The md5 of the typed text is kept, not the text. It is stored
                                // before the listener runs, so the listener can already read it.
                                preferences.edit().putString("messagePassword", APIHelper.md5Hex(plain)).apply();
                                dialog.dismiss();
                                listener.onPasswordChanged(data);
                                listener.run();
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            // The password dialog stays open beneath the error dialog, so the user
                            // can try again.
                            showMessageDialog(activity, R.string.network_error_title, R.string.network_error_message, null);
                        }
                    });
                });
            });
            dialog.show();
        });
    }

    /** The unread counts on the message and chat tabs of the activity's tab bar. */
    public static void updateTabBadges(Activity activity) {
        // A null activity, or a layout without either tab, is skipped without error.
        if (activity == null) {
            return;
        }
        TextView messages = activity.findViewById(R.id.tabMessages);
        TextView chat = activity.findViewById(R.id.tabChat);
        if (messages != null) {
            setTabText(messages, activity.getString(R.string.main_fragment_title), Messages.countAllUnreadMessages());
        }
        if (chat != null) {
            setTabText(chat, activity.getString(R.string.menu_chat_messages), ChatMessages.countAllUnread());
        }
    }

    private static void setTabText(TextView tab, String name, int unread) {
        // For example, "Messages (3)"; a count of zero or less shows the bare name.
        tab.setText(unread > 0 ? name + " (" + unread + ")" : name);
    }

    /** "#1565C0" or "1565C0"; the fallback when the text is empty or no colour. */
    private static int parseColor(String color, int fallback) {
        // Null, empty and all-space values take the fallback.
        if (color == null || color.trim().isEmpty()) {
            return fallback;
        }
        try {
            String value = color.trim();
            // A "#" is added when missing, so "1565C0" parses as "#1565C0". A colour name such as
            // "red" becomes "#red", fails, and takes the fallback.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
