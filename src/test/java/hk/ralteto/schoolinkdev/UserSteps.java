package hk.ralteto.schoolinkdev;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

import hk.schoolink.skhycmcj.R;

/**
 * A user's steps on the app's screens for the jobs tests: signing in at the first school, opening a
 * home grid or side menu item, tapping list rows and action buttons, answering dialogs.
 */
public final class UserSteps {

    public final AppStart start = new AppStart();

    /**
     * Starts the app, chooses the first school and signs the user in (password USER-pass) to the
     * home grid, accepting the school's policies.
     */
    public void signIn(String user) throws Exception {
        start.start();
        start.chooseSchool(1);
        start.signIn(user, user + "-pass");
        // The home grid must show before the sync is awaited.
        shown(AppMenuFragment.class);
        start.awaitSync();
        // The school's app policies, shown one by one, are read to their end and accepted.
        FragmentManager screens = start.controller.get().getSupportFragmentManager();
        // At least one policy dialog is expected after sign-in.
        waitFor(() -> screens.findFragmentByTag("tagHtmlDialogFragment") != null);
        HtmlDialogFragment policy;
        // Stops when no policy fragment is left or the last one's dialog is no longer showing.
        while ((policy = (HtmlDialogFragment) screens.findFragmentByTag("tagHtmlDialogFragment")) != null && policy.getDialog().isShowing()) {
            // Scrolling to the web view's full height stands for reading to the end, and it comes
            // before the confirm tap.
            policy.webView.onScrollChanged(0, policy.webView.getHeight(), 0, 0);
            policy.getDialog().findViewById(R.id.confirmButton).performClick();
            waitFor(() -> true);
        }
    }

    /** The screen of this type, once it is on screen with its view. */
    public <T extends Fragment> T shown(Class<T> type) {
        waitFor(() -> type.isInstance(start.shown()) && start.shown().getView() != null);
        return type.cast(start.shown());
    }

    public void tapHomeItem(String title) {
        tap((GridView) shown(AppMenuFragment.class).getView().findViewById(R.id.appMenuGrid), title);
    }

    public void tapSideMenuItem(String title) {
        tap(((ListFragment) start.controller.get().getSupportFragmentManager().findFragmentById(R.id.menuFrame)).getListView(), title);
    }

    /** Taps the list's row that shows this text, once the list shows it. */
    public static void tap(AbsListView list, String text) {
        int at = position(list, text);
        // The click goes through the list with a freshly built row, so the list's item click
        // listener runs.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        waitFor(() -> true);
    }

    /** Taps a form's row (its title or value shows this text). */
    public static void tapRow(AbsListView form, String text) {
        // A click on the row view itself runs that view's own click listener, not the list's item
        // click.
        formRow(form, text).performClick();
        waitFor(() -> true);
    }

    /** Types the text into the form's text row with this title. */
    public static void type(AbsListView form, String title, String text) {
        // Only EditTexts that are direct children of the row get the text. The row must be a
        // ViewGroup.
        View row = formRow(form, title);
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            if (((ViewGroup) row).getChildAt(i) instanceof EditText) {
                ((EditText) ((ViewGroup) row).getChildAt(i)).setText(text);
            }
        }
        waitFor(() -> true);
    }

    public static View formRow(AbsListView form, String text) {
        int at = position(form, text);
        return form.getAdapter().getView(at, null, form);
    }

    /** The position of the list's row (not a header) that shows this text, once the list shows it. */
    public static int position(AbsListView list, String text) {
        // A one-element array lets the lambda leave the matched position behind. After the wait,
        // it holds the first match.
        int[] at = new int[1];
        waitFor(() -> {
            for (at[0] = 0; list.getAdapter() != null && at[0] < list.getAdapter().getCount(); at[0]++) {
                // Disabled rows, such as headers, are skipped. The text must match exactly.
                if (list.getAdapter().isEnabled(at[0]) && shows(list.getAdapter().getView(at[0], null, list), text)) {
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    /** Each row of the list as the texts it shows, joined by " | " (a hidden badge shows nothing). */
    public static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        // A missing adapter gives an empty list. Rows here are joined by " | ", unlike
        // Screens.rows with "|".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        // Only the text view's own visibility is checked: a visible text inside a hidden layout
        // still counts.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Whether the view or one of its children is a text view with this text. */
    public static boolean shows(View view, String text) {
        // Visibility is not checked here, so a hidden view with the text also matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the shown screen's action bar button with this id. */
    public void tapAction(int id) {
        shadowOf(start.controller.get()).clickMenuItem(id);
        waitFor(() -> true);
    }

    /** The dialog that the app shows next (a message, a confirmation or a list of choices). */
    public static AlertDialog dialog() {
        // A dialog still showing from an earlier step also counts as the next one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps OK on the shown dialog. */
    public static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** Picks the item with this text in the shown list dialog. */
    public static void choose(String item) {
        AlertDialog dialog = dialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            // Items are compared by their toString().
            if (item.equals(String.valueOf(dialog.getListView().getItemAtPosition(i)))) {
                shadowOf(dialog).clickOnItem(i);
                waitFor(() -> true);
                return;
            }
        }
        // The list is read once without waiting, so a list that fills in later is not found.
        throw new AssertionError("No " + item + " to choose");
    }
}
