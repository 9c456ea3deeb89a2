package hk.ralteto.schoolinkdev;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.shadows.ShadowAlertDialog;

import hk.schoolink.skhycmcj.R;

/** A user's way through the app's screens for the jobs tests: sign-in, side menu, lists and dialogs. */
public final class Screens {

    public final AppStart start = new AppStart();

    /**
     * Starts the app, chooses the user's school, signs in and waits for the landing and its sync. A
     * user of the sub-school (kg...) has signed in before: the picker lists main schools only.
     */
    public Screens signIn(String username) throws Exception {
        // A sub-school user skips the picker: the first main school and its first sub-school are
        // saved as a previous sign-in would leave them. The main school is saved under parent 0,
        // and the sub-school under the main school's customerID.
        if (username.startsWith("kg")) {
            JsonObject school = start.app.server.pageData("/selectCustomer/index").getAsJsonArray().get(0).getAsJsonObject();
            JsonObject kindergarten = school.getAsJsonArray("subCustomers").get(0).getAsJsonObject();
            CustomerInfo.saveCustomerInfo(school, 0);
            CustomerInfo.saveCustomerInfo(kindergarten, school.get("customerID").getAsInt());
            AppUserTypes.handleJSONArray(start.app, kindergarten.getAsJsonArray("appUserTypes"));
            CustomerInfo.setDefaultCustomerID(start.app, kindergarten.get("customerID").getAsInt());
            // The client is set up only after the sub-school is made the default, and before the
            // app starts.
            APIHttpClient.init(start.app);
            Fixtures.login(username, username + "-pass");
            start.start();
        } else {
            start.start();
            start.chooseSchool(1);
            start.signIn(username, username + "-pass");
        }
        // Between screens, shown() can be null or have no view yet, so all three checks are needed
        // before the landing counts as shown.
        waitFor(() -> !(start.shown() instanceof LoginFragment) && start.shown() != null && start.shown().getView() != null);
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
        // The menu fills in after sign-in, so this waits for the entry and then looks its position
        // up again for the tap.
        waitFor(() -> position(menu, menuType) >= 0);
        tap(menu.getListView(), position(menu, menuType));
    }

    /**
     * Positions below menuItems' size read the loaded items, and the rest read menuHelper's values
     * up to its size. Returns -1 when no entry has the type.
     */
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
        // Waits until the adapter exists and has more rows than the position, so an index past the
        // current count is waited on, not refused.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // The row is a fresh view from the adapter (no view to reuse), not the one on screen.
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

    /**
     * A hidden view gives "", a text view gives its text, and a group joins its children's
     * non-empty texts with "|". For example, a row with "Maths" and a hidden badge gives "Maths".
     * Other views give "".
     */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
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
        // Null both when no dialog was made and when the latest one has been dismissed.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps OK on the dialog on screen. */
    public static void ok() {
        waitFor(() -> dialogMessage() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** The page a web screen loads, with the user's token, which the server takes; the token is left out of the answer. */
    public static String webPage(BaseWebFragment web) throws Exception {
        // The page is fetched once to check that the server answers 200 with the token in the URL.
        waitFor(() -> shadowOf(web.webView).getLastLoadedUrl() != null);
        String url = shadowOf(web.webView).getLastLoadedUrl();
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, page.code());
        }
        assertTrue(url, url.matches("https://[^/]+/.*access_token=[0-9a-f]+.*"));
        return url.replaceFirst("https://[^/]+", "").replaceFirst("access_token=[0-9a-f]+&", "");
    }
}
