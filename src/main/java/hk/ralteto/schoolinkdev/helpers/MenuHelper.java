package hk.ralteto.schoolinkdev.helpers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The side menu's entries that the signed-in user may see. Each check adds at most one entry (its
 * menu type, title and icon) when the user's type, the related users or the school allow it;
 * MenuListFragment asks one check per server entry and drops the server entries whose check added
 * nothing. Titles are string resources or texts, icons drawables or image paths.
 */
public class MenuHelper {

    /** The developer's website, opened by the logo button below the menu. */
    public static final String DEVELOPER_URL = "http://www.vendor.example";

    public final SchooLinkApplication application;
    public final MenuListFragment fragment;
    /**
     * values, menus and icons are parallel lists. add appends to all three, so one position gives
     * an entry's type, title and icon.
     */
    private final List<Integer> values = new ArrayList<>();
    private final List<Object> menus = new ArrayList<>();
    private final List<Object> icons = new ArrayList<>();
    /** The pages of checkPages, in the order of their entries (type 65536 + index). */
    private final List<Pages> pages = new ArrayList<>();
    /**
     * Set by clearMenu. While it is null, every check that needs a user adds nothing.
     */
    private AppUser user;

    public MenuHelper(SchooLinkApplication application, MenuListFragment fragment) {
        this.application = application;
        this.fragment = fragment;
    }

    public void clearMenu() {
        values.clear();
        menus.clear();
        icons.clear();
        pages.clear();
        // clearMenu must run before the checks. It reads the user again, so a change of sign-in
        // takes effect.
        user = AppUser.getDefaultUser();
    }

    public int getSize() {
        return values.size();
    }

    public int getValue(int position) {
        return values.get(position);
    }

    public Object getMenu(int position) {
        return menus.get(position);
    }

    public Object getIcon(int position) {
        return icons.get(position);
    }

    public List getPages() {
        return pages;
    }

    /** The school's Facebook page of this app build; empty when it has none. */
    public String getFacebookLink() {
        return application.getString(R.string.facebook_link);
    }

    private void add(int value, Object menu, Object icon) {
        values.add(value);
        menus.add(menu);
        icons.add(icon);
    }

    private void add(boolean allowed, int value, int titleRes) {
        // Even the entries allowed for everyone need a signed-in user.
        if (allowed && user != null) {
            add(value, titleRes, R.drawable.ic_launcher);
        }
    }

    /**
     * Returns false when there are no related users.
     */
    private static boolean anyRelated(Predicate<AppUser> rule) {
        for (AppUser related : AppUser.getRelatedUsers()) {
            if (rule.test(related)) {
                return true;
            }
        }
        return false;
    }

    private boolean typeNamed(String word) {
        // The type name is matched in lower case by substring, so any type whose name contains the
        // word counts.
        return user.getUserType() != null && user.getUserType().name.toLowerCase().contains(word);
    }

    private CustomerInfo customer() {
        return application.getCustomerInfo();
    }

    public void checkHomePage() {
        add(true, 8, R.string.menu_home);
    }

    /** The messages home, which every user has. */
    public void checkSendMessage() {
        add(true, 1, R.string.main_fragment_title);
    }

    /** The school's page for sending a message, for the users whose type may send. */
    public void checkMessageSending() {
        add(user != null && user.canSendMessage(), 2, R.string.chat_send);
    }

    public void checkAttendance() {
        add(user != null && (user.canMarkAttendance() || anyRelated(AppUser::canTakeAttendance)), 258, R.string.menu_attendance);
    }

    public void checkPayment() {
        // Parents and students lose the entry only when the school's info is known and hides
        // payments from them. Otherwise the user's own right, or a related user's, decides.
        add(user != null && !(typeNamed("parent") && customer() != null && !customer().paymentShowToParents) && !(typeNamed("student") && customer() != null && !customer().paymentShowToStudents)
                && (user.canMakePayment() || anyRelated(AppUser::canMakePayment)), 23, R.string.menu_account_balance);
    }

    public void checkCalendar() {
        add(true, 4, R.string.calendar_title);
    }

    public void checkLeave() {
        add(user != null && user.canApplyLeave(), 17, R.string.menu_leave);
    }

    public void checkLeaveRecords() {
        add(user != null && user.canViewLeaveRecords(), 18, R.string.menu_leave_records);
    }

    public void checkHomework() {
        add(user != null && (user.canManageHomework() || user.canSubmitHomework() || anyRelated(AppUser::canSubmitHomework)), 35, R.string.menu_homework);
    }

    public void checkTeacherLeave() {
        add(user != null && user.canApplyTeacherLeave(), 34, R.string.menu_teacher_leave);
    }

    public void checkCourse() {
        add(user != null && (user.canTeachCourse() || user.canTakeCourse() || anyRelated(AppUser::canTakeCourse)), 9, R.string.menu_course);
    }

    public void checkBooking() {
        add(user != null && user.canBookResources(), 16, R.string.menu_booking);
    }

    /** As the home grid's portfolio item: the school shows it to the user's kind, and the user may view portfolios. */
    public void checkPortfolio() {
        // The one flag portfolioShowToStudents hides the entry from parents and students alike.
        add(user != null && !((typeNamed("parent") || typeNamed("student")) && customer() != null && !customer().portfolioShowToStudents)
                && !(typeNamed("teacher") && customer() != null && !customer().portfolioShowToTeachers) && user.canViewPortfolio(), 19, R.string.menu_portfolio);
    }

    public void checkEmergency() {
        add(user != null && user.canSendEmergency(), 21, R.string.emergency_title);
    }

    public void checkECA() {
        add(user != null && user.canManageECA(), 33, R.string.menu_eca);
    }

    public void checkSPE() {
        add(user != null && user.canMarkEvaluation(), 32, R.string.menu_spe);
    }

    /** Substitution schedules are the teachers'. */
    public void checkSchedule() {
        add(user != null && user.canTeachCourse(), 20, R.string.menu_schedule);
    }

    public void checkActivity() {
        add(user != null && user.canEnrollActivity(), 22, R.string.course_activities);
    }

    public void checkStamp() {
        add(user != null && (user.canTakeStamp() || user.canMarkStamp() || anyRelated(AppUser::canTakeStamp)), 24, R.string.menu_stamp);
    }

    public void checkParenting() {
        ParentingSetting setting = customer() == null ? null : ParentingSetting.findByCustomer(customer().customerID);
        // Parents see the entry unless the school's parenting setting is found and hides it from
        // them.
        add(user != null && user.canJoinParenting() && (!typeNamed("parent") || setting == null || setting.showToParents), 25, R.string.menu_parenting);
    }

    public void checkPhotoAlbum() {
        add(true, 3, R.string.album_title);
    }

    public void checkAbout() {
        add(true, 6, R.string.about_our_school);
    }

    /** contactModuleType 0: comments for everyone; 1: contact records for who may create or view them. */
    public void checkContact() {
        // Without customer info the type is -1, which shows the entry to no one. Below, && binds
        // before ||, so type 0 needs no right.
        int type = customer() == null ? -1 : customer().contactModuleType;
        add(user != null && (type == 0 || type == 1 && (user.canCreateContactRecord() || user.canViewContactRecord())), 259, R.string.menu_contact);
    }

    public void checkSticker() {
        add(true, 260, R.string.menu_sticker);
    }

    /** A server entry of a page that is stored. */
    public void addPage(MobileSideMenu menu, int position) {
        // A server entry whose page is not stored adds nothing, so MenuListFragment drops it.
        if (user != null && Pages.findPage(menu.pageID) != null) {
            add(menu.menuType, menu.getTitle(), menu.menuIcon);
        }
    }

    /**
     * Unlike the checks, a custom entry is added even when there is no user.
     */
    public void addCustomMenu(MobileSideMenu menu) {
        add(menu.menuType, menu.getTitle(), menu.menuIcon);
    }

    /** Every top-level page, when the server sends no side menu. */
    public void checkPages() {
        if (user == null) {
            return;
        }
        for (Pages page : Pages.findAllPages(false)) {
            // pages.size() is read before the page is added, so the type minus 65536 is the page's
            // index. The third page gets 65538, at index 2.
            add(65536 + pages.size(), page.getPageTitle(), R.drawable.ic_subpage);
            pages.add(page);
        }
    }

    public void checkSetting() {
        add(true, 5, R.string.menu_settings);
    }

    public void checkLogout() {
        add(user != null && user.canLogout(), 8192, R.string.logout_title);
    }

    public void checkFacebook() {
        // Hidden when this build has no link.
        add(!getFacebookLink().isEmpty(), 7, R.string.menu_facebook);
    }

    /** The developer's logo below the menu, when the school shows it. */
    public void checkRalteToButton() {
        // Some menus have no logo button; then nothing is changed.
        if (fragment.menuButton == null) {
            return;
        }
        // The logo is hidden when customer info is missing.
        boolean show = customer() != null && customer().showRalteToLogo;
        fragment.menuButton.setVisibility(show ? View.VISIBLE : View.GONE);
        fragment.menuButton.setOnClickListener(v -> fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_URL))));
    }
}
