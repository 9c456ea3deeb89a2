/*
 * Builds and drives the app's side menu: it merges menu entries fetched from the server with the
 * rows a MenuHelper decides to show, renders them in a list, and turns a tap into a content
 * fragment, an external link or a logout. refreshMenu rebuilds menuItems and the helper's list
 * together so that, for every position below menuItems.size(), both describe the same entry.
 * MenuAdapter and onListItemClick read menuItems first and fall back to the helper for later
 * positions. onActivityCreated must run before refreshMenu, since it creates the helper and the
 * adapter. onResume refreshes from stored entries and again once the server menu arrives, and
 * currentTab keeps the checked row across rebuilds and saved state.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.L;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.UserCommentsFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.parent.ParentSelectStudentListFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.messages.SendMessageSelectFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.fragments.sticker.StickerWebFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.fragments.webview.CustomMenuPageFragment;
import hk.ralteto.schoolinkdev.helpers.MenuHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuListFragment extends BaseListFragment {
    public MenuAdapter menuAdapter;
    public MenuHelper menuHelper;
    public DisplayImageOptions imageOptions;

    /**
     * Server menu entries, pruned to those the helper accepted; the adapter holds this same
     * instance, so it is cleared and refilled in place rather than replaced.
     */
    public final ArrayList menuItems = new ArrayList<>();
    /**
     * Position of the checked row; restored in onActivityCreated and re-applied after every
     * refresh.
     */
    public int currentTab = 0;
    /**
     * Belongs to the activity's layout, not this fragment's view.
     */
    public ImageButton menuButton;
    public MenuListFragment() {
        ImageLoader.getInstance();
    }

    /**
     * Rebuilds both lists from scratch; menuHelper and menuAdapter must already exist, so this may
     * only run after onActivityCreated.
     */
    public final void refreshMenu() {
        menuItems.clear();
        menuItems.addAll(MobileSideMenu.getAllMenuItems());
        menuHelper.clearMenu();

        // With server entries, each one is offered to the helper check matching its menuType; with
        // none, a fixed set of checks builds the whole menu from the helper alone.
        if (menuItems.size() > 0) {
            final AppUser user = AppUser.getDefaultUser();
            final ArrayList indexesToRemove = new ArrayList<>();
            int i = 0;

            for (int j = 0; j < menuItems.size(); j++) {
                final MobileSideMenu mobileSideMenu = (MobileSideMenu) menuItems.get(j);

                // Types with no case here add nothing, so their entries are marked for removal
                // below; 257 and 258 share one check.
                switch (mobileSideMenu.menuType) {
                    case 16:
                        menuHelper.checkBooking();
                        break;

                    case 17:
                        menuHelper.checkLeave();
                        break;

                    case 18:
                        menuHelper.checkLeaveRecords();
                        break;

                    case 19:
                        menuHelper.checkPortfolio();
                        break;

                    case 20:
                        menuHelper.checkSchedule();
                        break;

                    case 21:
                        menuHelper.checkEmergency();
                        break;

                    case 22:
                        menuHelper.checkActivity();
                        break;

                    case 23:
                        menuHelper.checkPayment();
                        break;

                    case 24:
                        menuHelper.checkStamp();
                        break;

                    case 25:
                        menuHelper.checkParenting();
                        break;

                    case 3:
                        menuHelper.checkPhotoAlbum();
                        break;

                    case 9:
                        menuHelper.checkCourse();
                        break;

                    case 1:
                        menuHelper.checkSendMessage();
                        break;

                    case 2:
                        menuHelper.checkMessageSending();
                        break;

                    case 4:
                        menuHelper.checkCalendar();
                        break;

                    case 8:
                        menuHelper.checkHomePage();
                        break;

                    case 6:
                        menuHelper.checkAbout();
                        break;

                    case 257:
                    case 258:
                        menuHelper.checkAttendance();
                        break;

                    case 35:
                        menuHelper.checkHomework();
                        break;

                    case 260:
                        menuHelper.checkSticker();
                        break;

                    case 259:
                        menuHelper.checkContact();
                        break;

                    case 34:
                        menuHelper.checkTeacherLeave();
                        break;

                    case 65536:
                        menuHelper.addPage(mobileSideMenu, j);
                        break;

                    case 2228224:
                        // Custom entries are kept only when applyUserTypes resolves to a user type
                        // whose typeID equals the default user's; a missing user or an unmatched
                        // type drops the entry.
                        final AppUserTypes appUserTypes = AppUserTypes.findByAllPermissions(mobileSideMenu.applyUserTypes);
                        if (appUserTypes != null && user != null && user.userTypeID == appUserTypes.typeID) {
                            menuHelper.addCustomMenu(mobileSideMenu);
                        }
                        break;

                    case 33:
                        menuHelper.checkECA();
                        break;

                    case 32:
                        menuHelper.checkSPE();
                        break;
                }

                // items the helper did not add are removed from the list
                if (i == menuHelper.getSize()) {
                    // i counts the rows kept so far, and a helper size still equal to i means this
                    // entry added nothing. Example, if the helper starts empty and 16 and 4 pass
                    // their checks: for types 16, 99, 4, after 16 the size is 1 and i becomes 1,
                    // after 99 the size is still 1, so index 1 is marked. The test relies on each
                    // call adding at most one row.
                    indexesToRemove.add(j);
                } else {
                    i++;
                }
            }

            // Removes from the highest index down so that the marked indexes not yet removed stay
            // valid; the int cast selects remove(int index) rather than remove(Object).
            for (int j = indexesToRemove.size()-1; j >= 0; j--) {
                menuItems.remove((int)(indexesToRemove.get(j)));
            }

            // Settings and logout come after the server entries, so their rows fall beyond
            // menuItems.size() and are read from the helper.
            menuHelper.checkSetting();
            menuHelper.checkLogout();
        } else {
            // No server menu: the order of these calls sets the row order, and every row's type,
            // title and icon come from the helper.
            menuHelper.checkHomePage();
            menuHelper.checkSendMessage();
            menuHelper.checkAttendance();
            menuHelper.checkPayment();
            menuHelper.checkCalendar();
            menuHelper.checkLeave();
            menuHelper.checkLeaveRecords();
            menuHelper.checkHomework();
            menuHelper.checkTeacherLeave();
            menuHelper.checkCourse();
            menuHelper.checkBooking();
            menuHelper.checkPortfolio();
            menuHelper.checkEmergency();
            menuHelper.checkECA();
            menuHelper.checkSPE();
            menuHelper.checkSchedule();
            menuHelper.checkActivity();
            menuHelper.checkStamp();
            menuHelper.checkParenting();
            menuHelper.checkPhotoAlbum();
            menuHelper.checkAbout();
            menuHelper.checkContact();
            menuHelper.checkSticker();
            menuHelper.checkPages();
            menuHelper.checkSetting();
            menuHelper.checkLogout();
        }

        // Notified only after the helper list is complete, because getCount reads the helper's
        // size.
        menuAdapter.notifyDataSetChanged();

        menuHelper.checkFacebook();
        menuHelper.checkRalteToButton();
        // The checked row is restored by position, not by entry, so the same index is highlighted
        // whatever entry now sits there.
        getListView().setItemChecked(currentTab, true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Icons loaded from URLs are cached in memory and on disk, and a reused view keeps its old
        // image while a new one loads.
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        imageOptions = builder.build();
        // Turns off the image loader's own logging.
        L.writeLogs(false);

        menuButton =(ImageButton) getActivity().findViewById(R.id.ralteToMenuButton);
        menuHelper = new MenuHelper(application, this);
        // The adapter receives the same menuItems instance that refreshMenu refills.
        menuAdapter = new MenuAdapter(this.getActivity(), menuHelper, menuItems, imageOptions);
        setListAdapter(menuAdapter);

        // Reads the key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("currentTab");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        return inflater.inflate(R.layout.list_menu, null);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // customerInfo chooses between two variants for the album, calendar and contact rows.
        final CustomerInfo customerInfo = application.getCustomerInfo();
        Fragment fragment = null;
        boolean showTab = false;

        MobileSideMenu mobileSideMenu = null;
        final int type;
        // Mirrors MenuAdapter.getView: positions covered by menuItems use the server entry, later
        // ones the helper's value, and mobileSideMenu stays null in the helper case.
        if (menuItems.size() > 0 && position < menuItems.size()) {
            mobileSideMenu = (MobileSideMenu) menuItems.get(position);
            type = mobileSideMenu.menuType;
        } else {
            type = menuHelper.getValue(position);
        }

        // Each case only picks the destination; the switch happens once below, and an unmatched
        // type leaves fragment null.
        switch (type) {
            case 1:
                fragment = new MainFragment();
                // Only this destination shows the tabs; every other one hides them at the end.
                showTab = true;
                break;

            case 3:
                if (customerInfo.albumShowFoldersInApp) {
                    fragment = new FolderGridFragment();
                } else {
                    fragment = new AlbumGridFragment();
                }
                break;

            case 4:
                // Only the exact value "upload" picks the local calendar; any other value opens
                // the web calendar.
                if (customerInfo.calendarType.equals("upload")) {
                    fragment = new CalendarMainFragment();
                } else {
                    fragment = new CalendarWebFragment();
                }
                break;

            case 2:
                fragment = new SendMessageSelectFragment();
                break;

            case 5:
                fragment = new SettingsFragment();
                break;

            case 6:
                fragment = new AboutSchoolFragment();
                break;

            case 8:
                fragment = new AppMenuFragment();
                break;

            case 9:
                final List<AppUser> currentTabletRelatedParents = AppUser.getRelatedUsers();
                // When the device has related users, a student is picked first; an empty list goes
                // straight to the course screen.
                if (currentTabletRelatedParents.size() > 0) {
                    fragment = new ParentSelectStudentListFragment();
                } else {
                    fragment = new CourseMainFragment();
                }
                break;

            case 2228224:
                fragment = new CustomMenuPageFragment();
                final Bundle args = new Bundle();
                // The tapped server entry is passed whole under "menu" for the page to read.
                args.putSerializable("menu", mobileSideMenu);
                fragment.setArguments(args);
                break;

            case 258:
                fragment = new AttendanceMainFragment();
                break;

            case 257:
                fragment = new CheckInRecordsFragment();
                break;

            case 17:
            case 18:
                fragment = new LeaveApplicationWebFragment();
                break;

            case 23:
                fragment = new PaymentMainFragment();
                break;

            case 35:
                fragment = new HomeworkMainFragment();
                break;

            case 260:
                fragment = new StickerWebFragment();
                break;

            case 259:
                // contactModuleType 0 selects the comments screen; any other value selects the
                // records screen.
                if (customerInfo.contactModuleType == 0) {
                    fragment = new UserCommentsFragment();
                } else {
                    fragment = new ContactRecordMainFragment();
                }
                break;

            case 34:
                fragment = new TeacherLeaveMainFragment();
                break;

            case 16:
                fragment = new BookingMainFragment();
                break;

            case 19:
                final List<AppUser> relatedUsers = AppUser.getRelatedUsers();
                if (relatedUsers.size() > 0) {
                    fragment = new ParentSelectStudentFragment();
                } else {
                    fragment = new PortfolioMainFragment();
                }
                break;

            case 20:
                fragment = new ScheduleMainFragment();
                break;

            case 21:
                fragment = new EmergencyMainFragment();
                break;

            case 22:
                fragment = new ActivityMainFragment();
                break;

            case 24:
                fragment = new StampMainFragment();
                break;

            case 25:
                fragment = new ParentingMainFragment();
                break;

            case 33:
                fragment = new ECAFragment();
                break;

            case 32:
                fragment = new SPEFragment();
                break;

            case 8192:
                // After confirmation the device id is unregistered, and logout is forced whether
                // that server call succeeds or fails.
                UIHelpers.showConfirmDialog(getActivity(), R.string.logout_title, R.string.logout_message, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showProgress();

                        AppManager.unregisterUserDevice(SystemHelper.getUdid(getActivity()), new AppManager.CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                hideProgress();
                                ((MainActivity) getActivity()).forceLogout();
                            }

                            @Override
                            public void onFailure() {
                                hideProgress();
                                ((MainActivity) getActivity()).forceLogout();
                            }
                        });
                    }
                });

                // Returns early so the logout row is never left checked: the selection goes back
                // to row 0 and the tab show/hide step is skipped.
                l.setItemChecked(0, true);
                currentTab = 0;
                return;

            case 7:
                fragment = new FacebookFragment();
                final Bundle bundle = new Bundle();
                // The Facebook link comes from the helper and is passed as FB_URL.
                bundle.putString("FB_URL", menuHelper.getFacebookLink());
                fragment.setArguments(bundle);
                break;
        }

        //pages
        if (type >> 8 == 256) {
            // Accepts types 65536 to 65791, since 256 << 8 is 65536; 65538 >> 8 gives 256, while
            // 2228224 >> 8 gives 8704. For helper rows the low part indexes the helper's pages, so
            // 65538 selects page 2.
            Pages page = null;
            if (mobileSideMenu != null) {
                page = Pages.findPage(mobileSideMenu.pageID);
            } else {
                page = (Pages) menuHelper.getPages().get(type - 65536);
            }
            // A page with sub-pages opens as a list of them; a leaf page opens in the app only
            // when openInApp is set, otherwise its link goes to the system viewer and no fragment
            // is switched.
            final int count = Pages.findSubPages(page.pageID).size();
            if (count > 0) {
                fragment = new PageListFragment();
                final Bundle bundle = new Bundle();
                bundle.putInt("parentPageID", page.pageID);
                fragment.setArguments(bundle);
            } else if (!page.openInApp) {
                final Uri uri = Uri.parse(page.getPageLink());
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                fragment = new PagesFragment();
                final Bundle bundle = new Bundle();
                bundle.putInt("pageID", page.pageID);
                fragment.setArguments(bundle);
            }
        }

        // Null for the external link and for unmatched types; the row is still checked below.
        if (fragment != null) {
            ((BaseActionBarActivity)getActivity()).switchContent(fragment);
        }

        l.setItemChecked(position, true);
        // Saved so that refreshMenu and the saved instance state restore this row.
        currentTab = position;

        //確定要在MainFragment時才显示TAB
        if (showTab) {
            if (getActivity() != null) {
                ((BaseActionBarActivity)getActivity()).showTab();
            }
        } else {
            if (getActivity() != null) {
                ((BaseActionBarActivity)getActivity()).hideTab();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is built only while a default user exists.
        final AppUser defaultUser = AppUser.getDefaultUser();
        if (defaultUser != null) {
            // The first build uses the entries already stored; the server fetch then rebuilds it.
            refreshMenu();
            AppManager.getMobileSideMenu(new AppManager.CompletionCallback() {
                @Override
                public void onSuccess() {
                    // refreshMenu changes the list view and adapter, so it is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMenu();
                        }
                    });
                }

                // On failure the menu built from stored entries stays as it is.
                @Override
                public void onFailure() {
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated under the same key.
        outState.putInt("currentTab", currentTab);
    }

    /**
     * Renders one row per helper row, taking title and icon from the server entry when menuItems
     * covers the position. Its collaborators are held through weak references, so the adapter
     * alone does not keep the activity or helper reachable.
     */
    public static class MenuAdapter extends BaseAdapter {
        public final WeakReference activityRef;
        public final WeakReference helperRef;
        public final WeakReference menuItemsRef;
        public final WeakReference imageOptionsRef;
        public final ImageLoader imageLoader;

        public MenuAdapter(final Activity activity, final MenuHelper menuHelper, final ArrayList menuItems, final DisplayImageOptions imageOptions) {
            this.imageLoader = ImageLoader.getInstance();
            this.activityRef = new WeakReference<>(activity);
            this.helperRef = new WeakReference<>(menuHelper);
            this.menuItemsRef = new WeakReference<>(menuItems);
            this.imageOptionsRef = new WeakReference<>(imageOptions);
        }

        @Override
        public int getCount() {
            // The helper's size sets the row count, since the helper list also holds the rows
            // after the server entries.
            return ((MenuHelper)helperRef.get()).getSize();
        }

        @Override
        public Object getItem(final int position) {
            // Rows are identified by position only.
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Reference activity = activityRef;
            final Reference helper = helperRef;
            final ArrayList menuItems = (ArrayList)this.menuItemsRef.get();

            // A title is either a String or a string resource id; an icon is either an Integer
            // drawable id or a String path on the API server.
            Object menuTextOrResId = null;
            Object menuPhotoUrlOrResId = null;
            if (menuItems.size() > 0 && position < menuItems.size()) {
                final MobileSideMenu mobileSideMenu = (MobileSideMenu)menuItems.get(position);
                menuTextOrResId = mobileSideMenu.getTitle();
                menuPhotoUrlOrResId = mobileSideMenu.menuIcon;
            } else {
                menuTextOrResId = ((MenuHelper)helper.get()).getMenu(position);
                menuPhotoUrlOrResId = ((MenuHelper)helper.get()).getIcon(position);
            }

            // Reuses the recycled row view when one is given.
            if (convertView == null) {
                convertView = ((Activity)activity.get()).getLayoutInflater().inflate(R.layout.listitem_menu, null, false);
            }

            final TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
            if (menuTextOrResId instanceof String) {
                textView.setText((String)menuTextOrResId);
            } else {
                // Any title that is not a String is unboxed as an int resource id.
                textView.setText(((Activity)activity.get()).getString((int) menuTextOrResId));
            }

            // A null icon leaves the ImageView as it was.
            if (menuPhotoUrlOrResId != null) {
                final ImageView imageView = (ImageView)convertView.findViewById(R.id.menuIcon);
                if (menuPhotoUrlOrResId instanceof Integer) {
                    imageView.setImageResource((int)menuPhotoUrlOrResId);
                } else {
                    // The path is turned into a full URL by APIHttpClient and loaded
                    // asynchronously with the shared cache options.
                    this.imageLoader.displayImage(APIHttpClient.getAbsoluteUrl((String)menuPhotoUrlOrResId), imageView, (DisplayImageOptions)imageOptionsRef.get());
                }
            }

            return convertView;
        }
    }
}
