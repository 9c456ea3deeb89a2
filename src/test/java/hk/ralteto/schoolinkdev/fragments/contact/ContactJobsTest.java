/*
 * Drives the Contact screens under Robolectric, against the test server. Each test signs in a
 * user, opens the contact entry from the side menu, and then sends a record, reads the history or
 * lands on a web page. It then checks what the screens, the local ContactRecords store and the
 * server hold. The shared Screens helper keeps the running activity between steps, so every test
 * signs in before anything else. openTheForm and send chain the common steps of reaching the form
 * and confirming a send with a password, and AppStart's work manager is restored after each test.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static hk.ralteto.schoolinkdev.Screens.dialogMessage;
import static hk.ralteto.schoolinkdev.Screens.ok;
import static hk.ralteto.schoolinkdev.Screens.rows;
import static hk.ralteto.schoolinkdev.Screens.tap;
import static hk.ralteto.schoolinkdev.Screens.webPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.Screens;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.schoolink.skhycmcj.R;

/** The contact jobs from the side menu's Contact, against the stand-in school server. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own Screens
     * and its own sign-in.
     */
    private final Screens screens = new Screens();

    @After
    public void restore() {
        // Runs after every test, including one whose assertion threw, so AppStart's restore is
        // never skipped.
        AppStart.restoreWorkManager();
    }

    /**
     * Works only for a user whose first row on the contact home is the form. For the teacher the
     * first row is the history, so only "parent" is passed here.
     */
    private ContactRecordsFormFragment openTheForm(String username) throws Exception {
        screens.signIn(username);
        screens.sideMenu(259);
        tap(screens.shown(ContactRecordMainFragment.class).listView, 0);
        return screens.shown(ContactRecordsFormFragment.class);
    }

    /** Taps Send and confirms with the password. */
    private static void send(ContactRecordsFormFragment form, String password) {
        // The password goes into the dialog's custom view, which is cast to EditText. The latest
        // dialog must therefore be the password prompt whose whole view is that field.
        form.sendButton.performClick();
        // Waits until dialogMessage() gives a value, so the prompt exists before its view is read.
        waitFor(() -> dialogMessage() != null);
        ((EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).setText(password);
        ok();
    }

    @Test
    public void aParentSendsARecordAboutAChildWithAPhoto() throws Exception {
        ContactRecordsFormFragment form = openTheForm("parent");
        // The activity is needed both to deliver the picker's result and to look up the success
        // string.
        MainActivity activity = screens.start.controller.get();
        // The spinner holds two students. Picking position 1 is what later shows up as
        // relatedUserID 104 on the stored record.
        assertEquals(2, form.studentSpinner.getCount());
        form.studentSpinner.setSelection(1);
        form.contentInput.setText("Siu Fong will be picked up at noon.");

        // A photo from the gallery.
        form.attachButton.performClick();
        // The attach button opens a chooser dialog. Its item at position 1 starts the
        // activity-for-result that is read on the next line.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // Writes a real 4x4 PNG into the cache dir, so the Uri returned to the form points to a
        // file that can be read and uploaded.
        File photo = new File(activity.getCacheDir(), "note.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the picker's result back with the file Uri. The form sets its file path after
        // that, which is what the next wait checks.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> form.getFilePath() != null);

        send(form, "parent-pass");
        // Only the success string counts. An error dialog would keep this wait going instead of
        // passing.
        waitFor(() -> activity.getString(R.string.contact_records_success_message).equals(dialogMessage()));
        ok();
        // Confirming the success dialog must return to the contact home, and shown() checks that
        // it did.
        screens.shown(ContactRecordMainFragment.class);

        // Stored as the server took it, the photo with it.
        ContactRecords sent = ContactRecords.getAllRecords().get(0);
        assertEquals("Siu Fong will be picked up at noon.", sent.content);
        assertEquals(104, sent.relatedUserID);
        // Fetches the stored attachment over HTTP and compares it byte for byte with the picked
        // file. This proves the upload reached the server unchanged.
        try (Response attachment = new OkHttpClient().newCall(new Request.Builder().url(APIHttpClient.getAbsoluteUrl(sent.attachmentFile)).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(new File(form.getFilePath()).toPath()), attachment.body().bytes());
        }
    }

    @Test
    public void aRecordWithoutTextIsRefusedAndTheFormStays() throws Exception {
        ContactRecordsFormFragment form = openTheForm("parent");
        // The content field is left empty, so the server's refusal is what shows the error
        // message.
        send(form, "parent-pass");
        waitFor(() -> form.getString(R.string.contact_records_error_message).equals(dialogMessage()));
        ok();
        // Checks the same fragment instance, not just the same type, so the form was not rebuilt
        // or replaced.
        assertTrue(screens.start.shown() == form);
        // The store already held one record before this test, so a count still at 1 means nothing
        // was stored.
        assertEquals(1, ContactRecords.getAllRecords().size());
    }

    @Test
    public void theSchoolReadsARecordOfTheHistoryAndMarksItRead() throws Exception {
        screens.signIn("teacher");
        screens.sideMenu(259);
        ContactRecordMainFragment home = screens.shown(ContactRecordMainFragment.class);
        // The teacher reads records and writes none: the history only, with its unread count.
        waitFor(() -> rows(home.listView).equals(List.of("Contact History|1")));
        tap(home.listView, 0);

        ContactRecordsListFragment history = screens.shown(ContactRecordsListFragment.class);
        // The history row joins name, excerpt, update time and status with "|". The status reads
        // Submitted until the record is read.
        assertEquals(List.of("Wong Siu Ming|Siu Ming has a cough...|Last updated: 2024-09-03 07:30:00|Submitted"), rows(history.getListView()));
        tap(history.getListView(), 0);

        ContactRecordsDetailFragment detail = screens.shown(ContactRecordsDetailFragment.class);
        assertEquals("Siu Ming has a cough and will rest at lunch.", detail.contentView.getText().toString());
        detail.markReadButton.performClick();
        // Confirms the mark-read dialog. The button hides only once the mark has gone through.
        ok();
        waitFor(() -> detail.markReadButton.getVisibility() == View.GONE);
        assertTrue(ContactRecords.findRecord(801).isRead());

        // Going back rebuilds the history list from the store, so the row's status now ends in
        // Read.
        screens.start.controller.get().popContent();
        ContactRecordsListFragment read = screens.shown(ContactRecordsListFragment.class);
        assertTrue(rows(read.getListView()).get(0).endsWith("|Read"));
    }

    @Test
    public void aSchoolOfTheOtherContactTypeOpensItsCommentsPage() throws Exception {
        screens.signIn("kgparent");
        screens.sideMenu(259);
        // kgparent's userID is 202, the same ID SchoolChoiceTest checks after signing that user
        // in. That ID ends up in the comments page path.
        assertEquals("/en/userComments/form?userID=202", webPage(screens.shown(UserCommentsFragment.class)));
    }
}
