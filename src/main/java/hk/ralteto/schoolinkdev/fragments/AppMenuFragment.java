package hk.ralteto.schoolinkdev.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.AppMenuGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.UserCommentsFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageTabFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Home screen grid of menu items. A tap opens the fragment for the item's menuType, and badge
 * counts refresh from push broadcasts, API count calls and chat fetches.
 */
public class AppMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    // UI
    public GridView menuGrid;
    public AppMenuGridAdapter adapter;

    // variable
    public AppUser user;
    public List menuItems;
    public AppSetting appSetting;
    public FragmentActivity activity;
    public LayoutInflater layoutInflater;

    // receiver
    public final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.schoolink.push.action") && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        enableSlidingMenu();

        // The menu grid is laid out for portrait only.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        user = AppUser.getDefaultUser();
        appSetting = AppSetting.defaultSetting();
        activity = getActivity();
        layoutInflater = activity.getLayoutInflater();
        // loadMenu needs user, appSetting, activity and layoutInflater, so they must be set before
        // this call.
        loadMenu();

        // Both callbacks are empty, so the grid is not rebuilt from this fetch. The background is
        // applied right away.
        if (application.isCustomAppBackground()) {
            AppManager.getAppMenuItems(new AppManager.CompletionCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {

                }
            });
            UIHelpers.setAppBackground(activity, getView());
        }
    }

    public void loadMenu() {
        // Only a customised menu overrides the grid's padding and spacing. Otherwise the layout
        // values stay.
        if (appSetting.appMenuType == AppSetting.APP_MENU_TYPE_CUSTOMISED) {
            // set top padding
            final DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The top padding is a percentage of the screen height. For example, 1920 px * 10 /
            // 100 = 192 px.
            int topPadding = (int) ((float) metrics.heightPixels * appSetting.appMenuTopPadding / 100.0f);
            // The item spacing is in dp. It is used for the side padding and for both grid
            // spacings.
            int padding = UIHelpers.dpToPixels(activity, appSetting.appMenuItemSpacing);
            menuGrid.setPadding(padding, topPadding, padding, menuGrid.getPaddingBottom());
            menuGrid.setVerticalSpacing(padding);
            menuGrid.setHorizontalSpacing(padding);
        }

        // The list is rebuilt from customer info and the user on every call. The adapter and
        // onItemClick both index into this same list.
        menuItems = AppMenuItems.getAllMenuItems(application.getCustomerInfo(), user);

        // populate menu items
        if (activity != null && layoutInflater != null) {
            adapter = new AppMenuGridAdapter(activity, layoutInflater, menuItems);
            // With fewer than three items, each item gets its own column so the row is filled. For
            // example, 2 items give 2 columns. Three or more items always give 3 columns.
            if (menuItems.size() < 3) {
                menuGrid.setNumColumns(menuItems.size());
            } else {
                menuGrid.setNumColumns(3);
            }
            menuGrid.setAdapter(adapter);
            menuGrid.setOnItemClickListener(this);
        }

        // fetch notification counts of API menu items
        for (final Object obj : menuItems) {
            final AppMenuItems items = ((AppMenuItems) obj);
            if (items.menuType == AppMenuItems.TYPE_API) {
                // call api
                AppManager.getWebViewNotificationCount(user.userID, items.apiEndPoint, new AppManager.GetJsonCallback() {
                    @Override
                    public void onSuccess(JsonElement element) {
                        int count = element.getAsJsonObject().get("count").getAsInt();
                        items.notificationCount = count;
                        // The count is set on the object held in menuItems and also saved, so it
                        // survives until the next fetch.
                        items.save();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception exception) {

                    }
                });
            }
        }

        // chat
        if (application.getCustomerInfo().hasChatModule() && user.canChatMessage()) {
            ChatManager.getChatMessages(user.userID, new AppManager.CompletionCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onFailure() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appmenu, null);

        menuGrid = (GridView) view.findViewById(R.id.appMenuGrid);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CustomerInfo info = application.getCustomerInfo();
        // The position matches menuItems because the same list backs the adapter.
        AppMenuItems appMenuItem = (AppMenuItems) menuItems.get(position);
        switch (appMenuItem.menuType) {
            case AppMenuItems.TYPE_MESSAGE_TYPE: {
                // get message data
                Bundle bundle = new Bundle();
                // For message items, menuReferenceID carries the message type.
                bundle.putInt("MessageType", appMenuItem.menuReferenceID);
                Fragment eventFragment = new MessageTabFragment();
                eventFragment.setArguments(bundle);
                pushFragment(eventFragment);
                break;
            }
            case AppMenuItems.TYPE_PAGE: {
                // If no page matches menuReferenceID, the tap does nothing.
                Pages pages = Pages.findPage(appMenuItem.menuReferenceID);
                if (pages != null) {
                    // check whether sub menu
                    List subMenus = Pages.findSubPages(pages.pageID);
                    // Order matters. A page with sub-pages always shows the list. Otherwise a page
                    // not marked openInApp goes to an external viewer, and the rest open in the
                    // app.
                    if (subMenus.size() > 0) {
                        Fragment fragment = new PageListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("parentPageID", pages.pageID);
                        fragment.setArguments(bundle);
                        pushFragment(fragment);
                    } else if (!pages.openInApp) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pages.getPageLink()));
                        startActivity(intent);
                    } else {
                        Fragment pageFragment = new PagesFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("pageID", pages.pageID);
                        pageFragment.setArguments(bundle);
                        pushFragment(pageFragment);
                    }
                }
                break;
            }
            case AppMenuItems.TYPE_PHOTO_ALBUM: {
                if (info.albumShowFoldersInApp) {
                    Fragment fragment = new FolderGridFragment();
                    pushFragment(fragment);
                } else {
                    Fragment fragment = new AlbumGridFragment();
                    pushFragment(fragment);
                }
                break;
            }
            // Both leave item types open the same web fragment.
            case AppMenuItems.TYPE_LEAVE_APPLICATION:
            case AppMenuItems.TYPE_LEAVE_RECORDS: {
                Fragment fragment = new LeaveApplicationWebFragment();
                pushFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_CALENDAR: {
                // Only calendarType "upload" uses the native calendar. Every other value uses the
                // web view.
                if (info.calendarType.equals("upload")) {
                    Fragment fragment = new CalendarMainFragment();
                    pushFragment(fragment);
                } else {
                    Fragment fragment = new CalendarWebFragment();
                    pushFragment(fragment);
                }
                break;
            }
            case AppMenuItems.TYPE_CHAT: {
                Fragment chatFragment = new ChatListFragment();
                pushFragment(chatFragment);
                break;
            }
            case AppMenuItems.TYPE_CONTACT: {
                // Only contactModuleType 0 opens user comments. Any other value opens contact
                // records.
                if (info.contactModuleType == 0) {
                    Fragment fragment = new UserCommentsFragment();
                    pushFragment(fragment);
                } else {
                    Fragment fragment = new ContactRecordMainFragment();
                    pushFragment(fragment);
                }
                break;
            }
            case AppMenuItems.TYPE_SPE: {
                Fragment fragment = new SPEFragment();
                pushFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_BOOKING: {
                Fragment fragment = new BookingMainFragment();
                pushFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_PORTFOLIO: {
                // let the user pick a student when there are related users
                List relatedUsers = AppUser.getRelatedUsers();
                if (relatedUsers.size() > 0) {
                    Fragment fragment = new ParentSelectStudentFragment();
                    pushFragment(fragment);
                } else {
                    Fragment fragment = new PortfolioMainFragment();
                    pushFragment(fragment);
                }
                break;
            }
            case AppMenuItems.TYPE_SCHEDULE: {
                Fragment fragment = new ScheduleMainFragment();
                pushFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_EMERGENCY: {
                Fragment fragment = new EmergencyMainFragment();
                pushFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_ACTIVITY: {
                Fragment fragment = new ActivityMainFragment();
                pushFragment(fragment);
                break;
            }
            // Account balance and stamp use switchFragment, while the other items use
            // pushFragment.
            case AppMenuItems.TYPE_ACCOUNT_BALANCE: {
                Fragment fragment = new PaymentMainFragment();
                switchFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_STAMP: {
                Fragment fragment = new StampMainFragment();
                switchFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_PARENTING: {
                Fragment fragment = new ParentingMainFragment();
                pushFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_ECA: {
                Fragment fragment = new ECAFragment();
                pushFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_ATTENDANCE: {
                Fragment fragment = new AttendanceMainFragment();
                pushFragment(fragment);
                break;
            }
            case AppMenuItems.TYPE_API: {
                Fragment fragment = new AppMenuAPIFragment();
                Bundle bundle = new Bundle();
                // The key "menuItem" must match the one AppMenuAPIFragment reads.
                bundle.putSerializable("menuItem", appMenuItem);
                fragment.setArguments(bundle);
                pushFragment(fragment);
                break;
            }
            // Unknown menu types are ignored on tap.
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume. Both must stay in matching lifecycle
        // calls.
        getActivity().unregisterReceiver(pushReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("hk.schoolink.push.action");
        registerPackageReceiver(pushReceiver, filter);
        CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(getContext());
        setTitle(customerInfo.getName());

        // set unread
        int msgUnread = Messages.countAllUnreadMessages();
        int chatUnread = ChatMessages.countAllUnread();
        int totalUnread = msgUnread + chatUnread;

        ShortcutBadger.applyCount(getActivity(), totalUnread);
        showWatermark(AppSetting.WATERMARK_HOME);
    }
}
