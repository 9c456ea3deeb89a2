/*
 * Drives the portfolio screens under Robolectric through one UserSteps instance. Each test signs
 * in as a student, parent or teacher, taps rows by their shown text, and checks what the lists
 * show and what the app's server keeps in its logbook page data. The helpers chain: portfolioOf
 * opens the signed-in user's home, records finds the pager page for a start year once its items
 * load, newRecord, attachPhoto and fillIn build a form, and stored reads a saved record back by
 * its activity name. One test swaps APIHttpClient's OkHttpClient for a request and puts the saved
 * client back in a finally block.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static hk.ralteto.schoolinkdev.UserSteps.choose;
import static hk.ralteto.schoolinkdev.UserSteps.dialog;
import static hk.ralteto.schoolinkdev.UserSteps.message;
import static hk.ralteto.schoolinkdev.UserSteps.ok;
import static hk.ralteto.schoolinkdev.UserSteps.rows;
import static hk.ralteto.schoolinkdev.UserSteps.tap;
import static hk.ralteto.schoolinkdev.UserSteps.tapRow;
import static hk.ralteto.schoolinkdev.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.Screens;
import hk.ralteto.schoolinkdev.UserSteps;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import hk.schoolink.skhycmcj.R;

/** The portfolio of a student, of a parent's child and of a teacher's class; a record added, edited and deleted; the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioTest {

    /**
     * Every helper works through this one UserSteps, and its start.app supplies both the string
     * resources and the server, so all steps of a test act on the same running app.
     */
    private final UserSteps user = new UserSteps();

    /**
     * Runs after every test, including failing ones, so that WorkManager changes made through
     * AppStart do not carry into the next test.
     */
    @After
    public void restoreTheWorkManager() {
        AppStart.restoreWorkManager();
    }

    private String text(int id) {
        // Expected labels are resolved from the app's own resources, so assertions compare against
        // whatever text the app shows for that id.
        return user.start.app.getString(id);
    }

    /** The signed-in user's portfolio home, from the side menu. */
    private PortfolioMainFragment portfolioOf(String username) throws Exception {
        // The order matters: the side menu is only tapped after sign-in, and the home is then
        // expected as the shown PortfolioMainFragment.
        user.signIn(username);
        user.tapSideMenuItem("Portfolio");
        return user.shown(PortfolioMainFragment.class);
    }

    /** The records of the year's tab, once they show. */
    private ListView records(int year) {
        PortfolioPagerFragment pager = user.shown(PortfolioPagerFragment.class);
        // A one-element array because the lambda may only capture effectively final locals; it
        // carries the matching page out of waitFor.
        PortfolioListFragment[] list = new PortfolioListFragment[1];
        waitFor(() -> {
            // Each check rescans the pager's child fragments; a page matches only when its year's
            // startYear equals the argument and its view exists, and the last match in the list
            // wins.
            for (Fragment page : pager.getChildFragmentManager().getFragments()) {
                if (page instanceof PortfolioListFragment && ((PortfolioListFragment) page).year.startYear == year && page.getView() != null) {
                    list[0] = (PortfolioListFragment) page;
                }
            }
            // The wait also needs loaded items, so a year whose list stays empty never satisfies
            // the condition.
            return list[0] != null && !list[0].items.isEmpty();
        });
        return list[0].listView;
    }

    /** The user's records as the server keeps them (its learning logbook page's data). */
    private JsonObject stored(int userID, String activityName) {
        // The query carries the userID, and the first record whose activityName matches exactly is
        // returned.
        for (JsonElement record : user.start.app.server.pageData("/portfolio/learningLogbook?userID=" + userID).getAsJsonArray()) {
            if (record.getAsJsonObject().get("activityName").getAsString().equals(activityName)) {
                return record.getAsJsonObject();
            }
        }
        // No match gives null, which the delete test relies on to show the record is gone from the
        // server.
        return null;
    }

    private PortfolioNewRequest newRecord() throws Exception {
        // Each new form starts from a fresh sign-in as the student, through the home's new-request
        // row.
        tap(portfolioOf("student").listView, text(R.string.portfolio_new_request));
        PortfolioNewRequest form = user.shown(PortfolioNewRequest.class);
        // Rows cannot be tapped or typed into before the form's formManager exists, so every form
        // helper waits for it first.
        waitFor(() -> form.formManager != null);
        return form;
    }

    /** A photo from the gallery, as the image picker hands it to the form. */
    private void attachPhoto(PortfolioNewRequest form) throws Exception {
        tapRow(form.listView, text(R.string.portfolio_choose_picture));
        // The gallery is chosen through the dialog, but the picker's result is then handed over
        // directly through onImagesChosen.
        choose(text(R.string.choose_image_gallery));
        ChosenImage photo = new ChosenImage();
        // The photo is a new empty temp file with a .jpg name; only its path reaches the form.
        photo.setOriginalPath(File.createTempFile("photo", ".jpg").getPath());
        form.onImagesChosen(Collections.singletonList(photo));
        waitFor(() -> true);
    }

    /** The school year that starts this calendar year, or years later, as the form offers it. */
    private static String schoolYear(int later) {
        // With calendar year Y and later 1, year is Y+1 and the text is "Y+1 - Y+2"; the spaces
        // around the dash match the form's choices, unlike the tab strip's "2024-2025".
        int year = Calendar.getInstance().get(Calendar.YEAR) + later;
        return year + " - " + (year + 1);
    }

    /** Every field a record needs, but its category and approving teacher. */
    private void fillIn(PortfolioNewRequest form, String name, String schoolYear) {
        // Location Outside, both programme names, organisation, role Leader, then the same school
        // year as both start and end, which keeps the years in order.
        tapRow(form.listView, text(R.string.portfolio_location));
        choose(text(R.string.portfolio_outside));
        type(form.listView, text(R.string.portfolio_programme_name_eng), name);
        type(form.listView, text(R.string.portfolio_programme_name_chi), "清潔海灘");
        type(form.listView, text(R.string.portfolio_organisation), "Green club");
        tapRow(form.listView, text(R.string.portfolio_participating_role));
        choose("Leader");
        tapRow(form.listView, text(R.string.portfolio_start_school_year));
        choose(schoolYear);
        tapRow(form.listView, text(R.string.portfolio_end_school_year));
        choose(schoolYear);
    }

    @Test
    public void aStudentSeesTheirRecordsByYearWithApprovalStatesAndServiceHours() throws Exception {
        PortfolioMainFragment home = portfolioOf("student");
        // The home's rows cannot be read until its list has an adapter.
        waitFor(() -> home.listView.getAdapter() != null);
        // The exact order of the student's home rows is checked, including the untranslated "About
        // the portfolio" row.
        assertEquals(Arrays.asList(text(R.string.portfolio_view_record), text(R.string.portfolio_new_request),
                text(R.string.portfolio_view_learning_logbook), text(R.string.portfolio_self_account_chi), text(R.string.portfolio_self_account_eng),
                text(R.string.portfolio_manage_report_order), "About the portfolio"), rows(home.listView));
        // Each record row reads "title | badge"; the 0.0 and 3.5 hours come from formatting the
        // total-service-hours string with a double.
        tap(home.listView, text(R.string.portfolio_view_record));

        // Approved hours count, a rejected record's do not; a rejected record shows no badge.
        assertEquals(Arrays.asList("Awards | " + String.format(text(R.string.portfolio_total_service_hours), 0.0), "Inter-school swimming | " + text(R.string.portfolio_pending_approval),
                "Community service | " + String.format(text(R.string.portfolio_total_service_hours), 3.5),
                "Beach cleaning | " + text(R.string.portfolio_approved), "Flag day"), rows(records(2024)));
        // The tab strip labels the shown year "2024-2025", without spaces.
        assertTrue(UserSteps.shows(user.shown(PortfolioPagerFragment.class).tabStrip, "2024-2025"));
    }

    @Test
    public void aStudentAddsARecordWithAPhotoInACategoryForATeachersApproval() throws Exception {
        PortfolioNewRequest form = newRecord();
        attachPhoto(form);
        fillIn(form, "Tree planting", schoolYear(0));
        // Service hours are typed as text and checked below as the string "2.5".
        type(form.listView, text(R.string.portfolio_service_hours), "2.5");
        tapRow(form.listView, "Arts");
        tapRow(form.listView, text(R.string.portfolio_approval_teacher));
        choose("Chan Tai Man");
        user.tapAction(R.id.actionButton);
        assertEquals(text(R.string.portfolio_form_save_success), message(dialog()));
        ok();
        user.shown(PortfolioMainFragment.class);

        // User 103 is the signed-in student on the server.
        JsonObject record = stored(103, "Tree planting");
        // Ticking Arts is stored as category "2" inside a JSON array of strings, and choosing Chan
        // Tai Man stores teacher 101.
        assertEquals("[\"2\"]", record.get("sLPCategories").toString());
        assertEquals(101, record.get("approvalTeacherID").getAsInt());
        assertEquals("pendingApproval", record.get("approvalStatus").getAsString());
        // The section and role IDs the server receives for the Outside location and the Leader
        // role choices.
        assertEquals(2, record.get("sectionID").getAsInt());
        assertEquals(2, record.get("roleID").getAsInt());
        assertEquals("2.5", record.get("serviceHours").getAsString());
        // The stored year equals the current calendar year, the start of schoolYear(0).
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), record.get("year").getAsInt());
        // An /uploads/ path shows the temp photo was uploaded before the record was created; the
        // record's JSON is the failure message.
        assertTrue(record.toString(), record.getAsJsonArray("attachments").get(0).getAsString().startsWith("/uploads/"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo row's bitmap is decoded, as on a device
    public void aStudentRenamesARecordAndDeletesIt() throws Exception {
        tap(portfolioOf("student").listView, text(R.string.portfolio_view_record));
        tap(records(2024), "Inter-school swimming");
        PortfolioEditRequest edit = user.shown(PortfolioEditRequest.class);
        waitFor(() -> edit.formManager != null);
        // The record's photo, from its URL, shows in the photo row.
        ViewGroup photo = (ViewGroup) UserSteps.formRow(edit.listView, text(R.string.portfolio_choose_picture));
        // The photo row's second child is its ImageView; the wait ends once its drawable holds a
        // decoded bitmap, which the native graphics mode allows.
        waitFor(() -> ((BitmapDrawable) ((ImageView) photo.getChildAt(1)).getDrawable()).getBitmap() != null);
        type(edit.listView, text(R.string.portfolio_programme_name_eng), "Inter-school swimming gala");
        user.tapAction(R.id.actionButton);
        assertEquals(text(R.string.portfolio_form_save_success), message(dialog()));
        ok();
        JsonObject record = stored(103, "Inter-school swimming gala");
        // activityID 1 shows the edit updated the existing record rather than adding a new one.
        assertEquals(1, record.get("activityID").getAsInt());
        // The shown photo is sent again from the image loader's disk cache.
        assertTrue(record.toString(), record.getAsJsonArray("attachments").get(0).getAsString().startsWith("/uploads/"));

        // The pager is shown again after the save, so its page is looked up afresh.
        tap(records(2024), "Inter-school swimming gala");
        PortfolioEditRequest again = user.shown(PortfolioEditRequest.class);
        waitFor(() -> again.formManager != null);
        // The delete button asks for confirmation; ok() accepts it.
        user.tapAction(R.id.deleteButton);
        ok();
        // Waiting for another record to still show means the list has reloaded, not merely
        // emptied, before the gallery record's absence is checked.
        waitFor(() -> UserSteps.shows(records(2024), "Beach cleaning") && !UserSteps.shows(records(2024), "Inter-school swimming gala"));
        assertNull(stored(103, "Inter-school swimming gala"));
    }

    @Test
    public void aParentChoosesAChildAndSeesTheChildsRecords() throws Exception {
        user.signIn("parent");
        user.tapSideMenuItem("Portfolio");
        ParentSelectStudentFragment children = user.shown(ParentSelectStudentFragment.class);
        // The parent's children are listed in this order, and choosing one sets the viewed user.
        assertEquals(Arrays.asList("Wong Siu Ming", "Wong Siu Fong"), rows(children.listView));
        tap(children.listView, "Wong Siu Ming");
        PortfolioMainFragment home = user.shown(PortfolioMainFragment.class);
        // The child's userID 103 is the same as the student's, so the student's 2024 records are
        // expected here.
        assertEquals(103, home.viewUser.userID);
        tap(home.listView, text(R.string.portfolio_view_record));
        assertTrue(UserSteps.shows(records(2024), "Inter-school swimming"));
    }

    @Test
    public void aTeacherOpensAStudentsRecordsFromTheClassListAndSeesTheRecordsToApprove() throws Exception {
        PortfolioMainFragment home = portfolioOf("teacher");
        // The teacher's approval row carries the count of records to approve as its " | 1" badge.
        waitFor(() -> rows(home.listView).contains(text(R.string.portfolio_approve_student_records) + " | 1"));
        // A row view that the list recycles for another row leaves the badge with the approval row.
        ListAdapter adapter = home.listView.getAdapter();
        // The approval row's view is built first, then passed back as the recycled view for
        // position 0, the manage-report-order row.
        View approvalRow = adapter.getView(UserSteps.position(home.listView, text(R.string.portfolio_approve_student_records)), null, home.listView);
        // The recycled view must show only its new row's title, proving the badge does not stay on
        // a reused view.
        assertEquals(text(R.string.portfolio_manage_report_order), Screens.texts(adapter.getView(0, approvalRow, home.listView)));
        tap(home.listView, text(R.string.portfolio_view_student_records));
        tap(user.shown(PortfolioClassFragment.class).listView, "3A");
        PortfolioClassStudentsFragment students = user.shown(PortfolioClassStudentsFragment.class);
        // Students are listed by class number, so number 7 comes first.
        assertEquals(0, UserSteps.position(students.listView, "7 Wong Siu Ming"));
        assertEquals(Arrays.asList("7 Wong Siu Ming", "8 Wong Siu Fong"), rows(students.listView));
        tap(students.listView, "7 Wong Siu Ming");
        assertTrue(UserSteps.shows(records(2024), "Inter-school swimming"));
    }

    @Test
    public void aNewRecordNeedsAPhotoOrderedYearsATickedCategoryAndAnApprovingTeacherOfItsSection() throws Exception {
        PortfolioNewRequest form = newRecord();
        fillIn(form, "Tree planting", schoolYear(0));
        user.tapAction(R.id.actionButton);
        // Checks run in this order: a missing photo is reported before anything else.
        assertEquals(text(R.string.portfolio_no_attachment), message(dialog()));
        ok();
        attachPhoto(form);
        tapRow(form.listView, text(R.string.portfolio_start_school_year));
        // A start year after the end year gives the number-fail message.
        choose(schoolYear(1));
        user.tapAction(R.id.actionButton);
        assertEquals(text(R.string.portfolio_number_fail), message(dialog()));
        ok();
        tapRow(form.listView, text(R.string.portfolio_start_school_year));
        choose(schoolYear(0));

        // The school's categories, one ticked; the approving teacher still to choose.
        List<String> shown = rows(form.listView);
        // The category rows follow the category heading directly, in the school's order.
        int categories = shown.indexOf(text(R.string.portfolio_category));
        assertEquals(Arrays.asList("Sports", "Arts"), shown.subList(categories + 1, categories + 3));
        tapRow(form.listView, "Arts");
        user.tapAction(R.id.actionButton);
        // A ticked category without an approving teacher still gives the null-block message.
        assertEquals(text(R.string.portfolio_have_null_block), message(dialog()));
        ok();
        // The teachers who approve the record's section (Community service), not another section's.
        tapRow(form.listView, text(R.string.portfolio_approval_teacher));
        // Only the approving teachers of the record's section are offered in the dialog.
        assertEquals(Collections.singletonList("Chan Tai Man"), rows(dialog().getListView()));
        choose("Chan Tai Man");
        // Arts unticked again: no category.
        tapRow(form.listView, "Arts");
        user.tapAction(R.id.actionButton);
        assertEquals(text(R.string.portfolio_have_null_block), message(dialog()));
        ok();
        // A failed check keeps the new-request form shown.
        assertTrue(user.start.shown() instanceof PortfolioNewRequest);

        // A record that the school does not take shows an error, and the form stays.
        tapRow(form.listView, "Arts");
        // The singleton's client is saved so it can be put back whatever happens.
        OkHttpClient client = APIHttpClient.getInstance().client;
        // Only requests whose path ends with /createPortfolioActivity get a 200 reply with
        // {"success":false}; every other request proceeds as usual, so the photo upload still
        // reaches the server.
        APIHttpClient.getInstance().client = client.newBuilder().addInterceptor(chain -> chain.request().url().encodedPath().endsWith("/createPortfolioActivity")
                ? new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.get("application/json"), "{\"success\":false}")).build()
                : chain.proceed(chain.request())).build();
        // The finally block restores the client even when the assertion fails, so later tests do
        // not inherit the interceptor.
        try {
            user.tapAction(R.id.actionButton);
            // A reply with success false is reported with the network error message.
            assertEquals(text(R.string.network_error_message), message(dialog()));
        } finally {
            APIHttpClient.getInstance().client = client;
        }
        assertTrue(user.start.shown() instanceof PortfolioNewRequest);
    }
}
