package hk.ralteto.schoolinkdev;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

import hk.schoolink.skhycmcj.R;

/** A user's way through the app's screens for the jobs tests: sign-in, side menu, lists and dialogs. */
public final class Screens {

    public final AppStart start = new AppStart();

    /** Starts the app, chooses the user's school (passing its gate), signs in and waits for the landing and its sync. */
    public Screens signIn(String username) throws Exception {
        int school = username.startsWith("kg") ? 2 : 1;
        start.start();
        if (school == 1) {
            start.chooseSchool(1);
        } else {
            waitFor(() -> start.shown() instanceof SelectCustomerFragment && shadowOf(((SelectCustomerFragment) start.shown()).webView).getLastLoadedUrl() != null);
            for (JsonElement s : start.app.server.pageData("/selectCustomer/index").getAsJsonArray()) {
                if (((JsonObject) s).get("customerID").getAsInt() == school) {
                    ((SelectCustomerFragment) start.shown()).webView.call("selectCustomer", s.toString(), null);
                }
            }
            PasswordAccessFragment gate = shown(PasswordAccessFragment.class);
            gate.passwordField.setText("little-ones");
            gate.loginButton.performClick();
            shown(LoginFragment.class);
        }
        start.signIn(username, username + "-pass");
        shown(AppMenuFragment.class);
        start.awaitSync();
        return this;
    }

    /** Waits until a screen of the class is shown with its view, and returns it. */
    public <T extends Fragment> T shown(Class<T> type) {
        waitFor(() -> type.isInstance(start.shown()) && start.shown().getView() != null);
        return type.cast(start.shown());
    }

    /** Taps the side menu's entry of the server's menu type. */
    public void sideMenu(int menuType) {
        MenuListFragment menu = (MenuListFragment) start.controller.get().getSupportFragmentManager().findFragmentById(R.id.menuFrame);
        waitFor(() -> position(menu, menuType) >= 0);
        tap(menu.getListView(), position(menu, menuType));
    }

    private static int position(MenuListFragment menu, int menuType) {
        List<Object> items = new ArrayList<>(menu.menuItems);
        for (int i = 0; i < menu.menuHelper.getSize(); i++) {
            int type = i < items.size() ? ((MobileSideMenu) items.get(i)).menuType : menu.menuHelper.getValue(i);
            if (type == menuType) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a row of a list, once the list has it. */
    public static void tap(AdapterView<?> list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        waitFor(() -> true);
    }

    /** The texts of a list's rows (each row's text views joined with "|"). */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String text = texts(((android.view.ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    all.append(all.length() == 0 ? "" : "|").append(text);
                }
            }
        }
        return all.toString();
    }

    /** The message of the dialog on screen, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps OK on the dialog on screen. */
    public static void ok() {
        waitFor(() -> dialogMessage() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }
}
