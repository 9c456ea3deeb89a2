package hk.ralteto.schoolinkdev;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.PushWebViewFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordsDetailFragment;
import hk.ralteto.schoolinkdev.fragments.groupMessage.GroupMessageWebFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.fragments.pdf.PdfReaderFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.base.BaseUserTabFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.UpdateManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.push.NotificationService;
import hk.ralteto.schoolinkdev.workers.SyncWorker;

import java.util.List;

/**
 * The app's start. Without a signed-in user of a stored school it shows the school picker; else it
 * lands as BaseFragment.goToLanding does, starts the sync (SyncWorker) and opens the screen of a
 * tapped notification (the launcher intent carries the push's data as extras). It hosts the side
 * menu (MenuListFragment) and the message tabs of schools that land on messages.
 */
public class MainActivity extends BaseActionBarActivity {

    /** SyncWorker's broadcast; its extras name the event (FORCE_LOGOUT, UPDATED_MESSAGES ...). */
    public static final String DATA_ACTION = "hk.schoolink.network.data.action";

    /**
     * Any broadcast without FORCE_LOGOUT, whatever event it names, only refreshes the tab badges.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("FORCE_LOGOUT")) {
                forceLogout();
            } else {
                UIHelpers.updateTabBadges(MainActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on first creation. After a recreation the fragment manager restores the screens, so
        // starting again would stack a second landing and reopen the notification.
        if (savedInstanceState == null) {
            start(getIntent());
        }
        // This runs on every creation, recreations included, unlike start.
        UpdateManager updateManager = new UpdateManager();
        updateManager.activity = this;
        updateManager.checkForUpdates();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without a signed-in user the school picker is showing, so the notification's extras are
        // ignored.
        if (AppUser.getDefaultUser() != null) {
            openNotification(intent.getExtras());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so broadcasts sent while paused are
        // missed; the badge refresh below catches up on them.
        registerPackageReceiver(dataReceiver, new IntentFilter(DATA_ACTION));
        UIHelpers.updateTabBadges(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registration in onResume; every pause follows exactly one
        // registration.
        unregisterReceiver(dataReceiver);
    }

    /** The school picker, or the landing page of the signed-in user with the notification's screen on top. */
    private void start(Intent intent) {
        CustomerInfo customerInfo = ((SchooLinkApplication) getApplication()).getCustomerInfo();
        // A missing school or a missing user both lead to the picker. The drawer and tabs are
        // turned off so nothing reaches a user's screen.
        if (customerInfo == null || AppUser.getDefaultUser() == null) {
            disableDrawer();
            hideTab();
            switchContent(new SelectCustomerFragment());
            return;
        }
        land(customerInfo);
        openNotification(intent.getExtras());
    }

    /** The landing page as BaseFragment.goToLanding chooses it, then the signed-in user's session. */
    private void land(CustomerInfo customerInfo) {
        // Schools that land on messages get the main fragment; the rest get the app menu grid.
        switchContent(customerInfo.isDefaultLandingPage() ? getMainFragment() : new AppMenuFragment());
        startSession();
    }

    /**
     * What runs once a user is signed in: the sync (user, related users, device, messages), the
     * pushes, the app policies to accept and the school's startup page.
     */
    public void startSession() {
        // The side menu of the signed-in user: it fetches the school's side menu as it resumes.
        getSupportFragmentManager().beginTransaction().replace(R.id.menuFrame, new MenuListFragment()).commitAllowingStateLoss();
        // The drawer is enabled only after its menu fragment is placed in menuFrame.
        enableDrawer();
        // No input data: a full sync, unlike fetchMessages, which sets "fetchMessages".
        WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).build());
        // Without a push service the app's own MQTT connection brings the pushes, as after a boot.
        if (!SystemHelper.isHuaweiServicesAvailable(this) && !SystemHelper.isGooglePlayAvailable(this)) {
            startService(new Intent(this, NotificationService.class));
        }
        AppManager.showAppPolicies((SchooLinkApplication) getApplication(), this);
        AppManager.getStartupPages(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                // The callback may arrive off the UI thread, and fragment changes must run on it.
                runOnUiThread(MainActivity.this::showStartupPage);
            }

            // On failure no startup page is shown; nothing else changes.
            @Override
            public void onFailure() {
            }
        });
    }

    /** The school's first startup page over the landing: the list of its sub-pages, or the page itself. */
    private void showStartupPage() {
        // Parent 0 gives the top-level pages.
        List<StartupPage> pages = StartupPage.findSubPages(0);
        if (pages.isEmpty()) {
            return;
        }
        // Only the first top-level page is shown. Its sub-pages decide between the list and the
        // page.
        int pageID = pages.get(0).pageID;
        boolean hasSubPages = !StartupPage.findSubPages(pageID).isEmpty();
        Fragment fragment = hasSubPages ? new StartupPageListFragment() : new StartupPageFragment();
        Bundle args = new Bundle();
        // The two fragments read different keys: the list reads parentPageID, the page reads
        // pageID.
        args.putInt(hasSubPages ? "parentPageID" : "pageID", pageID);
        fragment.setArguments(args);
        pushContent(fragment);
    }

    /**
     * Opens the screen of a tapped notification. The extras are those of PushNotificationHelper's
     * payload; a chat push carries groupID (and the chat message's messageID), a message push the
     * messageID and its users, an emergency its recordID, a substitution its substituteScheduleID.
     */
    public void openNotification(Bundle extras) {
        if (extras == null) {
            return;
        }
        Fragment fragment = null;
        Bundle args = new Bundle();
        // The first key found wins, so a chat push that also carries messageID opens the chat, not
        // the messages.
        if (extras.containsKey("leaveApplicationID")) {
            fragment = new LeaveApplicationWebFragment();
        } else if (extras.containsKey("groupID")) {
            // IDs arrive as strings; a missing or non-numeric groupID makes parseInt throw
            // NumberFormatException.
            ChatGroups chatGroup = new Select().from(ChatGroups.class).where("groupID = ?", Integer.parseInt(extras.getString("groupID"))).executeSingle();
            // A group not stored yet opens the chat list, and chatGroup is passed as null.
            fragment = chatGroup == null ? new ChatListFragment() : new ChatMessageFragment();
            args.putSerializable("chatGroup", chatGroup);
            args.putBoolean("openFromNotification", true);
        } else if (extras.containsKey("messageID")) {
            // users is comma separated, and only the first user's tab opens: "12, 34" gives 12.
            String users = extras.getString("users", "");
            String firstUser = users == null ? "" : users.split(",")[0].trim();
            // Message pushes replace the content rather than pushing on top. The early return
            // keeps the arguments from being set again below.
            fragment = getMainFragment();
            if (!firstUser.isEmpty()) {
                args.putInt(BaseUserTabFragment.START_USER_ID, Integer.parseInt(firstUser));
            }
            fragment.setArguments(args);
            switchContent(fragment);
            return;
        } else if (extras.containsKey("booking")) {
            fragment = new BookingMainFragment();
        } else if (extras.containsKey("contactRecordID")) {
            // A record not fetched yet: the contact records' page, which fetches them.
            int recordID = Integer.parseInt(extras.getString("contactRecordID"));
            // A stored record opens its detail page.
            fragment = ContactRecords.findRecord(recordID) == null ? new ContactRecordMainFragment() : new ContactRecordsDetailFragment();
            args.putInt("recordID", recordID);
        } else if (extras.containsKey("leaveReactUrl")) {
            fragment = new TeacherLeaveMainFragment();
            args.putString("leaveReactUrl", extras.getString("leaveReactUrl"));
        } else if (extras.containsKey("portfolio")) {
            fragment = new PortfolioMainFragment();
        } else if (extras.containsKey("isWebView")) {
            fragment = new PushWebViewFragment();
            args.putSerializable("path", extras.getString("path"));
        } else if (extras.containsKey("recordID")) {
            // An emergency's or a substitution's alert, as the notification's full-screen intent opens it.
            startActivity(new Intent(this, ReceiveEmergencyActivity.class).putExtra("recordID", Integer.parseInt(extras.getString("recordID"))));
        } else if (extras.containsKey("substituteScheduleID")) {
            startActivity(new Intent(this, SchedulePopupActivity.class).putExtra("substituteScheduleID", Integer.parseInt(extras.getString("substituteScheduleID"))));
        }
        // The two alerts start an activity and leave fragment null, as does a payload with none of
        // the keys; then nothing is pushed.
        if (fragment != null) {
            fragment.setArguments(args);
            pushContent(fragment);
        }
    }

    // ---------------------------------------------------------------- tabs

    /** Tabs are shown for schools that land on messages: messages, chat and group messages. */
    public boolean tabsEnabledForCustomer() {
        CustomerInfo customerInfo = ((SchooLinkApplication) getApplication()).getCustomerInfo();
        return customerInfo != null && customerInfo.isDefaultLandingPage();
    }

    @Override
    protected void onTabSelected(int index) {
        // Index 1 is chat and 2 is group messages; 0 or any other index gives the main fragment.
        Fragment fragment = index == 1 ? new ChatListFragment() : index == 2 ? new GroupMessageWebFragment() : getMainFragment();
        switchContent(fragment);
        showTab(index);
    }

    @Override
    public void showTab(int index) {
        // For other schools the tab bar is left as it is.
        if (!tabsEnabledForCustomer()) {
            return;
        }
        AppUser user = AppUser.getDefaultUser();
        CustomerInfo customerInfo = ((SchooLinkApplication) getApplication()).getCustomerInfo();
        // customerInfo is not null here, because tabsEnabledForCustomer checked it. Chat needs
        // both the school's module and the user's right.
        findViewById(R.id.tabChat).setVisibility(user != null && customerInfo.hasChatModule() && user.canChatMessage() ? TextView.VISIBLE : TextView.GONE);
        findViewById(R.id.tabGroupMessage).setVisibility(user != null && user.canGroupMessage() ? TextView.VISIBLE : TextView.GONE);
        super.showTab(index);
        UIHelpers.updateTabBadges(this);
    }

    // ---------------------------------------------------------------- sync, files, logout

    /** Fetches the message lists of all users (only what changed when isUpdate). */
    public void fetchMessages(boolean isUpdate) {
        WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setInputData(new Data.Builder().putBoolean("fetchMessages", isUpdate).build()).build());
    }

    /** Downloads the file into the device's Downloads folder with the system's download manager. */
    public void downloadFile(String url, String fileName) {
        // fileName is both the notification title and the name in Downloads.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        UIHelpers.showToast(this, fileName);
    }

    /**
     * Opens a file of a page or message: a PDF in the app's PDF reader, anything else (or a PDF
     * when rename asks for another app, "open in") in the app that handles its type.
     */
    public void openFile(String url, String fileName, boolean rename) {
        // A space makes getFileExtensionFromUrl give an empty extension. Example: "report 1.PDF"
        // becomes "report_1.PDF", giving "PDF".
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName == null ? url : fileName.replace(' ', '_'));
        // The MIME lookup wants lower case: "PDF" becomes "pdf", giving application/pdf. An
        // unknown extension gives a null type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
        if (!rename && "application/pdf".equals(type)) {
            Fragment fragment = new PdfReaderFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("fileName", fileName);
            fragment.setArguments(args);
            pushContent(fragment);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // type may be null when the extension is unknown.
        intent.setDataAndType(Uri.parse(url), type);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the type, the file is downloaded instead. Without a fileName,
            // the name is guessed from the URL and type.
            downloadFile(url, fileName == null ? URLUtil.guessFileName(url, null, type) : fileName);
        }
    }

    /** Forgets the signed-in users and their device, and goes back to the school picker. */
    public void forceLogout() {
        // The side menu's logout calls it with the server's answer, on the network thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posted to the UI thread and returned from, so the steps below run once, on the
            // main thread.
            runOnUiThread(this::forceLogout);
            return;
        }
        hideTab();
        disableDrawer();
        // The user's screens are left before the user is forgotten: the pop shows the screen below again.
        switchContent(new SelectCustomerFragment());
        getSupportFragmentManager().executePendingTransactions();
        // Cancelling all work stops a queued sync from running for the users about to be deleted.
        WorkManager.getInstance(this).cancelAllWork();
        // Deletes every stored user, not only the default one.
        new Delete().from(AppUser.class).execute();
        // Only the device id and first-login flag are removed; the other preferences stay.
        PreferenceHelper.getSharedPreferences(this).edit().remove("udid").remove("firstTimeLogin").apply();
    }
}
