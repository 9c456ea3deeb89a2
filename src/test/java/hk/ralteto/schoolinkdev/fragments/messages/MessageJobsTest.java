/*
 * Drives the message features from a fresh app start. Each test lands as a parent or teacher,
 * picks a user tab and a message-type tab on the message home, opens messages, answers password
 * prompts and sends replies of each kind. It then checks the views, the local Messages and
 * MessageReplies records, and the server's tables. Most tests follow the helper chain land,
 * messageHome, userTab, open (and questionnaire), where each step waits for its screen before
 * returning it. typeMessagePassword handles the prompt shown before a message opens.
 * confirmWithPassword handles reply confirmation, using the reply dialog fragment when one exists
 * and otherwise the latest AlertDialog. find, field and withText search a view tree depth-first
 * and return the first match or null.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.ReplyConfirmDialogFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.fragments.pdf.PdfReaderFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.ui.MultipleChoiceListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hk.schoolink.skhycmcj.R;

/**
 * The message jobs from the app's start against the stand-in server: the message home's lists,
 * reading a message and its attachment, the replies (classic, simple, questionnaire, payment), the
 * reply views and sending; then the rules the replies rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /**
     * JUnit makes one instance per test, so each test has its own AppStart.
     */
    private final AppStart start = new AppStart();

    @After
    public void restoreTheWorkManager() {
        // Runs after every test, passed or failed.
        AppStart.restoreWorkManager();
    }

    @Test
    public void theMessageHomeListsEachUsersMessagesByTypeWithUnreadCountsAndMarksAllRead() throws Exception {
        land("parent");
        // The send entry is side menu type 2. hasSideMenu first waits for the menu to load, so a
        // missing entry means the parent is not offered it.
        assertFalse("a parent may not send", hasSideMenu(2));
        MainFragment home = messageHome();
        // A tab per user, the related users first, with their unread messages of the types they see.
        assertEquals("Wong Siu Ming Student (1)", userTabView(home, 0).getText().toString());
        assertEquals("Wong Mei Ling (4)", userTabView(home, 2).getText().toString());

        MessageTabFragment list = userTab(102);
        // Each type tab shows its unread count in brackets. The count disappears once that type
        // has none unread.
        assertEquals("Notices (3)", ((TextView) list.tabsView.getChildAt(0)).getText().toString());
        assertEquals("Homework (1)", ((TextView) list.tabsView.getChildAt(1)).getText().toString());
        // Newest first; the picnic's reply date has passed.
        assertEquals(List.of(1004, 1002, 1001), List.of(list.messages.get(0).messageID, list.messages.get(1).messageID, list.messages.get(2).messageID));
        // Row 2 is message 1001, whose reply date has passed.
        assertTrue(item(list, 2).contains("Expired"));

        // Mark-all-read works on the type tab in view, Notices. So 1001 becomes read while 1003,
        // on the Homework tab, stays unread.
        shadowOf(start.controller.get()).clickMenuItem(R.id.mark_all_read);
        assertEquals("Notices", ((TextView) list.tabsView.getChildAt(0)).getText().toString());
        assertTrue(Messages.findMessage(1001, 102).isRead);
        assertFalse(Messages.findMessage(1003, 102).isRead);
        // The user tab's count updates after the marking, so the test waits for it to drop from 4
        // to 1.
        waitFor(() -> userTabView(home, 2).getText().toString().equals("Wong Mei Ling (1)"));
    }

    @Test
    public void anExpiredMessageTakesNoReplyAndItsAttachmentOpensInTheReaderOrIsDownloaded() throws Exception {
        land("parent");
        // Message 1001 on the Notices tab opens a MessageDetailFragment once its password is
        // given.
        MessageDetailFragment detail = (MessageDetailFragment) open(userTab(102), 0, 1001);
        // Notices ask for the user's password before they show.
        typeMessagePassword("parent-pass");
        assertTrue(Messages.findMessage(1001, 102).isRead);
        // Once the reply date has passed, the send button is disabled and labelled Expired, and
        // the reply options are disabled too.
        assertFalse(detail.sendReplyButton.isEnabled());
        assertEquals("Expired", detail.sendReplyButton.getText().toString());
        assertFalse(withText(detail.replyContainer1, "Yes").isEnabled());

        withText(detail.attachmentContainer, "picnic.pdf").performClick();
        waitFor(() -> start.shown() instanceof PdfReaderFragment && ((PdfReaderFragment) start.shown()).pdfUrl != null);
        PdfReaderFragment reader = (PdfReaderFragment) start.shown();
        // The reader is given the file's absolute URL on the server's host and port.
        assertEquals("https://" + start.app.server.hostPort + "/files/picnic.pdf", reader.pdfUrl);
        try (Response file = new OkHttpClient().newCall(new Request.Builder().url(reader.pdfUrl).build()).execute()) {
            // Fetches that URL and checks the file starts with the PDF header, so the URL points
            // at the real file.
            assertTrue(file.body().string().startsWith("%PDF-"));
        }
        // "Open in" another app; with none for PDFs the file is downloaded.
        shadowOf(start.app).checkActivities(true);
        shadowOf(start.controller.get()).clickMenuItem(R.id.open_in);
        DownloadManager downloads = (DownloadManager) start.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is queued, and its Uri is the reader's URL.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(reader.pdfUrl, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void aClassicReplyIsConfirmedWithThePasswordAndShowsAfterTheNextSync() throws Exception {
        land("parent");
        // Message 1003 sits on the Homework tab, tab 1.
        MessageDetailFragment detail = (MessageDetailFragment) open(userTab(102), 1, 1003);
        ((EditText) detail.replyContainer1.findViewById(R.id.replyField)).setText("Done by Sunday");
        detail.sendReplyButton.performClick();
        // A classic reply has no reply dialog fragment, so the password goes into the app's
        // AlertDialog.
        confirmWithPassword("parent-pass");

        // The local message gets a reply time once the server has taken the reply, and only then
        // is the text checked.
        waitFor(() -> !Messages.findMessage(1003, 102).replyTime.isEmpty());
        assertEquals("Done by Sunday", Messages.findMessage(1003, 102).userReply);
        waitFor(() -> detail.sendReplyButton.getVisibility() == View.GONE);
        // After a reply the field is disabled and the send button is hidden.
        assertFalse(detail.replyContainer1.findViewById(R.id.replyField).isEnabled());

        // The child's project asks five things: each field must be answered, then all five are posted.
        start.controller.get().popContent();
        waitFor(() -> true);
        // Back on the list, its type tabs show once each.
        assertEquals(2, userTab(102).tabsView.getChildCount());
        // Message 9300 is on the Homework tab of user 104, the child.
        MessageDetailFragment project = (MessageDetailFragment) open(userTab(104), 1, 9300);
        LinearLayout[] fields = {project.replyContainer1, project.replyContainer2, project.replyContainer3, project.replyContainer4, project.replyContainer5};
        // Sending with everything empty stops at the first field with its error, before any dialog
        // opens.
        project.sendReplyButton.performClick();
        assertEquals("This field is required.", String.valueOf(((EditText) fields[0].findViewById(R.id.replyField)).getError()));
        ((EditText) fields[0].findViewById(R.id.replyField)).setText("Plant growth");
        project.sendReplyButton.performClick();
        // With field 1 filled, the check moves on to the unchosen radio question and reports it in
        // a toast.
        assertEquals("Please choose an option for Work in", ShadowToast.getTextOfLatestToast());
        withText(fields[1], "A group").performClick();
        // The third question offers four radio options.
        assertEquals(4, ((RadioGroup) fields[2].findViewById(R.id.replyRadioGroup)).getChildCount());
        withText(fields[2], "3").performClick();
        ((EditText) fields[3].findViewById(R.id.replyField)).setText("Seeds, pots");
        withText(fields[4], "Wed").performClick();
        project.sendReplyButton.performClick();
        // The child's type asks for no password: a plain confirmation.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        List<String> answers = List.of("Plant growth", "A group", "3", "Seeds, pots", "Wed");
        // serverStatus reads the server's first status for the message. Its replyTime becomes
        // non-empty when the reply is stored.
        waitFor(() -> !serverStatus(9300).get("replyTime").getAsString().isEmpty());
        JsonObject stored = serverStatus(9300);
        // The five answers are stored in order as userReply to userReply5.
        assertEquals(answers, List.of(stored.get("userReply").getAsString(), stored.get("userReply2").getAsString(), stored.get("userReply3").getAsString(),
                stored.get("userReply4").getAsString(), stored.get("userReply5").getAsString()));
        waitFor(() -> project.sendReplyButton.getVisibility() == View.GONE);
        // Opened again, the message shows the server's answers, closed to changes.
        start.controller.get().popContent();
        MessageDetailFragment replied = (MessageDetailFragment) open(userTab(104), 1, 9300);
        LinearLayout[] shown = {replied.replyContainer1, replied.replyContainer2, replied.replyContainer3, replied.replyContainer4, replied.replyContainer5};
        for (int i = 0; i < shown.length; i++) {
            // A choice question shows its answer as the checked radio button of its visible group.
            // A text question shows it in its field. Either way the answer must match and be
            // disabled.
            View answer = shown[i].findViewById(R.id.replyRadioGroup).getVisibility() == View.VISIBLE
                    ? shown[i].findViewById(((RadioGroup) shown[i].findViewById(R.id.replyRadioGroup)).getCheckedRadioButtonId()) : shown[i].findViewById(R.id.replyField);
            assertEquals(answers.get(i), ((TextView) answer).getText().toString());
            assertFalse(answer.isEnabled());
        }
        assertEquals(View.GONE, replied.sendReplyButton.getVisibility());
    }

    @Test
    public void aChildsQuestionnaireOfEveryQuestionTypeAndASimpleReplyArePosted() throws Exception {
        land("parent");
        // The club form for user 104, with all 11 question views built.
        FlexibleMessageDetailFragment form = questionnaire(userTab(104));
        View q = form.questionListView;
        // field finds each answer view by the question number in its tag, together with the view
        // class that question uses.
        withText(field(q, 1, RadioGroup.class), "Chess").performClick();
        withText(field(q, 3, MultipleChoiceListView.class), "Fri").performClick();
        ((EditText) field(q, 4, EditText.class)).setText("Board");
        ((EditText) field(q, 5, EditText.class)).setText("2024-10-01");
        ((EditText) field(q, 6, EditText.class)).setText("17:30");
        ((Spinner) field(q, 8, Spinner.class)).setSelection(2);
        ((EditText) field(q, 7, EditText.class)).setText("3");
        // The two coach questions need different answers, since the second may not repeat the
        // first's choice.
        withText(field(q, 10, RadioGroup.class), "Mr Lee").performClick();
        withText(field(q, 11, RadioGroup.class), "Ms Ho").performClick();
        // The photo from the gallery.
        field(q, 9, Button.class).performClick();
        shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(1);
        ShadowActivity.IntentForResult pick = shadowOf(start.controller.get()).getNextStartedActivityForResult();
        File photo = new File(start.app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(start.controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The form records the picked file under question number 9.
        waitFor(() -> form.attachmentPaths.containsKey(9));

        // A wrong password in the reply dialog is refused and stores nothing.
        form.sendReplyButton.performClick();
        // A questionnaire has a reply dialog fragment, so confirmWithPassword types into that
        // dialog.
        confirmWithPassword("wrong");
        okMessage("Reply Failed");
        // A refused password leaves the server's status and its messageReplies table empty, and
        // the local message has no replies.
        assertTrue(serverStatus(1007).get("replyTime").getAsString().isEmpty());
        assertEquals(0, start.app.server.table("messageReplies").size());
        assertFalse(Messages.findMessage(1007, 104).hasUserReplies());
        // The old reply dialog must be gone first, or confirmWithPassword would type into it
        // again.
        waitFor(() -> confirmDialog() == null);
        form.sendReplyButton.performClick();
        confirmWithPassword("parent-pass");
        okMessage("Reply Sent");
        // One reply per question, 11 in all, once the message reports its replies.
        waitFor(() -> form.replies != null && form.replies.size() == 11 && form.message.hasUserReplies());
        for (MessageReplies reply : form.replies) {
            // Reply 9012 must carry the typed "3", and reply 9013 a server path under /uploads/
            // for the uploaded photo. Reply 9006 must carry "NA", the value a question holds while
            // its dependency is unmet, as the dependency test shows.
            if (reply.questionID == 9012) {
                assertEquals("3", reply.replyValue);
            } else if (reply.questionID == 9013) {
                assertTrue(reply.filePath.startsWith("/uploads/"));
            } else if (reply.questionID == 9006) {
                assertEquals("NA", reply.replyValue);
            }
        }

        // The reading record asks for a plain "Done".
        start.controller.get().popContent();
        // Message 1008 on the child's Homework tab takes a simple reply.
        FlexibleMessageDetailFragment record = (FlexibleMessageDetailFragment) open(userTab(104), 1, 1008);
        waitFor(() -> record.readButton.getVisibility() == View.VISIBLE);
        // The read button reads Done before the reply and Replied after it.
        assertEquals("Done", record.readButton.getText().toString());
        // The plain confirmation needs no password, and then the result dialog must say Reply
        // Sent.
        record.readButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        okMessage("Reply Sent");
        waitFor(() -> "Replied".equals(record.readButton.getText().toString()));
        assertTrue(Messages.findMessage(1008, 104).hasSimpleReplied());
    }

    @Test
    public void aPaymentReplyOpensTheMessagesPaymentPageWhereAlipayAnswersUnpaid() throws Exception {
        land("parent");
        // Message 1004 is a notice, so it asks for the password before it opens. That also stores
        // the message password used below.
        FlexibleMessageDetailFragment form = (FlexibleMessageDetailFragment) open(userTab(102), 0, 1004);
        typeMessagePassword("parent-pass");
        waitFor(() -> form.questionAdapter != null);
        withText(form.questionListView, "Pay").performClick();
        form.sendReplyButton.performClick();
        // The stored message password confirms it: the dialog has no field.
        waitFor(() -> confirmDialog() != null && confirmDialog().getDialog() != null);
        // Because the message password is stored, the reply dialog has no password field and its
        // confirm button is used directly.
        assertNull(confirmDialog().getDialog().findViewById(R.id.password));
        confirmDialog().getDialog().findViewById(R.id.confirmButton).performClick();

        waitFor(() -> start.shown() instanceof MessagePaymentWebFragment && ((MessagePaymentWebFragment) start.shown()).webView != null
                && shadowOf(((MessagePaymentWebFragment) start.shown()).webView).getLastLoadedUrl() != null);
        MessagePaymentWebFragment payment = (MessagePaymentWebFragment) start.shown();
        String url = shadowOf(payment.webView).getLastLoadedUrl();
        // The payment page is opened for the parent's status 5006 of this message.
        assertTrue(url, url.contains("/messagePayment/index?access_token=") && url.endsWith("&defaultUserID=102&statusID=5006"));
        // The server's data for that status lists the chosen option with its amount of 50.0.
        assertTrue(start.app.server.pageData("/messagePayment/index?statusID=5006").toString().contains("\"item\":\"Sports day fee: Pay\",\"amount\":50.0"));
        // The page's Pay button hands its order to Alipay, which has not been paid.
        CompletableFuture<String> result = new CompletableFuture<>();
        // Calls the page's bridge as the page's Pay button would. The callback completes the
        // future with the bridge's JSON result.
        payment.webView.call("makePaymentAlipay", "{\"orderSpec\":\"out_trade_no=\\\"P1\\\"&total_amount=\\\"50.0\\\"\",\"signedString\":\"\"}", result::complete);
        // Waits up to 20 seconds for the result and expects resultStatus 5000 in it.
        assertTrue(result.get(20, TimeUnit.SECONDS).contains("\"resultStatus\":\"5000\""));
        payment.webView.call("backToMessage", "{\"statusID\":5006}", null);
        // backToMessage leaves the payment page, and the same form instance shows again.
        waitFor(() -> start.shown() == form);
    }

    @Test
    public void aTeacherViewsTheRepliesNonRepliedUsersStatisticsAndPaymentsAndMarksAllReadOnlyWhereAllowed() throws Exception {
        land("teacher");
        MessageTabFragment list = userTab(101);
        // Staff memos may not all be marked read at once; homework may.
        assertEquals("Staff Memos (1)", ((TextView) list.tabsView.getChildAt(2)).getText().toString());
        list.tabsView.getChildAt(2).performClick();
        waitFor(() -> shadowOf(start.controller.get()).getOptionsMenu().findItem(R.id.mark_all_read) == null);
        list.tabsView.getChildAt(1).performClick();
        waitFor(() -> shadowOf(start.controller.get()).getOptionsMenu().findItem(R.id.mark_all_read) != null);

        // The teacher opens the club form on the Homework tab.
        FlexibleMessageDetailFragment message = (FlexibleMessageDetailFragment) open(list, 1, 1007);
        // The four buttons and the four page paths are paired by index.
        int[] buttons = {R.id.viewResultButton, R.id.viewNonReplyButton, R.id.viewReplyStatisticsButton, R.id.viewPaymentRecordsButton};
        String[] pages = {"/message/viewResult", "/message/viewNonReply", "/message/replyStatistics", "/message/paymentRecords"};
        for (int i = 0; i < buttons.length; i++) {
            int button = buttons[i];
            // Waits until the message is shown again after the previous pop and the button has its
            // click listener, so the click is not lost.
            waitFor(() -> start.shown() == message && message.getView().findViewById(button).hasOnClickListeners());
            message.getView().findViewById(button).performClick();
            waitFor(() -> start.shown() instanceof ViewResultFragment && ((ViewResultFragment) start.shown()).webView != null
                    && shadowOf(((ViewResultFragment) start.shown()).webView).getLastLoadedUrl() != null);
            String url = shadowOf(((ViewResultFragment) start.shown()).webView).getLastLoadedUrl();
            // Each page opens on the server under /en with the access token and ends with the
            // teacher's userID and the message ID.
            assertTrue(url, url.startsWith("https://" + start.app.server.hostPort + "/en" + pages[i] + "?access_token=") && url.endsWith("&userID=101&messageID=1007"));
            try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                // Fetching the same URL must give HTTP 200, so the page exists on the server.
                assertEquals(200, page.code());
            }
            // Goes back to the message before the next button.
            start.controller.get().popContent();
        }
    }

    @Test
    public void aTeacherSendsAMessageFromTheSchoolsSendPage() throws Exception {
        land("teacher");
        assertTrue(hasSideMenu(2));
        sideMenu(2);
        waitFor(() -> start.shown() instanceof SendMessageSelectFragment && ((SendMessageSelectFragment) start.shown()).webView != null
                && shadowOf(((SendMessageSelectFragment) start.shown()).webView).getLastLoadedUrl() != null);
        String url = shadowOf(((SendMessageSelectFragment) start.shown()).webView).getLastLoadedUrl();
        // The send page loads with the access token and the teacher's userID.
        assertTrue(url, url.contains("/groupMessage/app?access_token=") && url.endsWith("&userID=101"));
        // The page's form, sent to the teacher and a parent.
        FormBody form = new FormBody.Builder().add("messageTypeID", "3").add("title", "Fire drill").add("body", "At 10 am.").add("recipientIDs", "101,102").build();
        try (Response sent = new OkHttpClient().newCall(new Request.Builder().url(url).post(form).build()).execute()) {
            assertEquals(200, sent.code());
        }

        // Forces a fetch, then waits until the teacher's type 3 messages include the new title.
        start.controller.get().fetchMessages(true);
        waitFor(() -> Messages.getByUserID(3, 101).execute().stream().anyMatch(m -> ((Messages) m).title.equals("Fire drill")));
    }

    @Test
    public void aWrongPasswordIsRefusedBeforeANoticeShowsAndWithAReply() throws Exception {
        land("parent");
        open(userTab(102), 0, 1002);
        // A wrong password keeps the prompt open and stores no message password in the
        // preferences.
        typeMessagePassword("wrong");
        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertEquals("", PreferenceHelper.getSharedPreferences(start.app).getString("messagePassword", ""));
        // The right password closes that same prompt.
        typeMessagePassword("parent-pass");
        assertFalse(asked.isShowing());

        start.controller.get().popContent();
        MessageDetailFragment detail = (MessageDetailFragment) open(userTab(102), 1, 1003);
        ((EditText) detail.replyContainer1.findViewById(R.id.replyField)).setText("Done");
        detail.sendReplyButton.performClick();
        // The student's password is refused for the parent's reply. Nothing is stored and the send
        // button stays enabled for another try.
        confirmWithPassword("student-pass");
        okMessage("Reply Failed");
        assertTrue(Messages.findMessage(1003, 102).userReply.isEmpty());
        assertTrue(detail.sendReplyButton.isEnabled());
    }

    @Test
    public void aQuestionnaireAsksForEveryAnswerInRangeAndFollowsDependenciesAndUniqueAnswers() throws Exception {
        land("teacher");
        FlexibleMessageDetailFragment form = questionnaire(userTab(101));
        View q = form.questionListView;
        // The swimming level is asked only of swimmers; Friday's question only when Friday is ticked.
        assertEquals("NA", form.questionAdapter.answers.get(2));
        withText(field(q, 1, RadioGroup.class), "Swimming").performClick();
        assertEquals("", form.questionAdapter.answers.get(2));
        assertTrue(field(q, 2, EditText.class).isEnabled());
        withText(field(q, 3, MultipleChoiceListView.class), "Mon").performClick();
        // Question 4 is enabled only while Fri is ticked in question 3. Ticking Mon alone leaves
        // it disabled.
        assertFalse(field(q, 4, EditText.class).isEnabled());
        withText(field(q, 3, MultipleChoiceListView.class), "Fri").performClick();
        assertTrue(field(q, 4, EditText.class).isEnabled());
        withText(field(q, 1, RadioGroup.class), "Art").performClick();
        assertEquals("NA", form.questionAdapter.answers.get(2));
        assertFalse(field(q, 2, EditText.class).isEnabled());

        // Two choices of coach may not name the same one: the first's answer is closed to the second.
        withText(field(q, 10, RadioGroup.class), "Mr Lee").performClick();
        // An option chosen in question 10 is disabled in question 11. Changing question 10's
        // choice frees the old option and closes the new one.
        assertFalse(withText(field(q, 11, RadioGroup.class), "Mr Lee").isEnabled());
        withText(field(q, 10, RadioGroup.class), "Ms Ho").performClick();
        assertTrue(withText(field(q, 11, RadioGroup.class), "Mr Lee").isEnabled());
        assertFalse(withText(field(q, 11, RadioGroup.class), "Ms Ho").isEnabled());

        form.sendReplyButton.performClick();
        // The toast names the first question still unanswered, question 4.
        assertEquals("Please answer \"What to bring on Fridays\"", ShadowToast.getTextOfLatestToast());
        for (int n : new int[] {4, 5, 6}) {
            ((EditText) field(q, n, EditText.class)).setText("x");
        }
        ((EditText) field(q, 7, EditText.class)).setText("9");
        form.sendReplyButton.performClick();
        // Question 7 accepts 1.0 to 6.0, so 9 is refused with this toast.
        assertEquals("Hours a week: Please enter a number from 1.0 to 6.0.", ShadowToast.getTextOfLatestToast());
        // The checks stop the send before the reply dialog is ever created.
        assertNull(confirmDialog());
    }

    /**
     * Tests QuestionAdapter on its own, without starting the app.
     */
    @Test
    public void answersLoadedAgainKeepTheFirstQuestionsUniqueAnswer() {
        // As after a picked image or a restored screen: the form's answers are set again.
        MessageQuestions coach = new MessageQuestions();
        coach.questionNumber = 1;
        coach.questionType = "singleChoice";
        coach.questionOptions = "Mr Lee\nMs Ho";
        coach.uniqueIdentifier = "coach";
        // Turns on unique-answer checking for this question, the rule the coach questions follow.
        coach.uniqueAnswerChecking = 1;
        QuestionAdapter adapter = new QuestionAdapter();
        adapter.questions = new ArrayList<>(List.of(coach));
        // setAnswers needs the enabled and disabled-option maps set up, both keyed by question
        // number 1.
        adapter.enabledMap = new HashMap<>(Map.of(1, true));
        adapter.disabledOptions = new HashMap<>(Map.of(1, new ArrayList<>()));
        adapter.setAnswers(new HashMap<>(Map.of(1, "Mr Lee")));
        // The answer set again must stay in place, not be cleared by the question's own
        // unique-answer rule.
        assertEquals("Mr Lee", adapter.answers.get(1));
    }

    // ---------------------------------------------------------------- the user's steps

    /** Chooses the first school, signs the user in and waits for the landing's sync. */
    private void land(String username) throws Exception {
        start.start();
        start.chooseSchool(1);
        start.signIn(username, username + "-pass");
        waitFor(() -> start.shown() instanceof AppMenuFragment && start.shown().getView() != null);
        // Waits for the landing's sync, so the tests start with the server's messages stored.
        start.awaitSync();
    }

    private MenuListFragment sideMenu() {
        // The side menu fragment is the one placed in the menuFrame container.
        return (MenuListFragment) start.controller.get().getSupportFragmentManager().findFragmentById(R.id.menuFrame);
    }

    /**
     * Gives the list position of the first item whose menuType matches, or -1 when none does.
     */
    private int sideMenuPosition(int type) {
        MenuListFragment menu = sideMenu();
        for (int i = 0; i < menu.menuItems.size(); i++) {
            if (((MobileSideMenu) menu.menuItems.get(i)).menuType == type) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasSideMenu(int type) {
        // Type 1, the messages entry, is used as a sign that the menu has loaded. Without the
        // wait, a menu not yet loaded would read as a missing entry.
        waitFor(() -> sideMenuPosition(1) >= 0);
        return sideMenuPosition(type) >= 0;
    }

    private void sideMenu(int type) {
        waitFor(() -> sideMenuPosition(type) >= 0);
        // Calls the list's click handler directly at the found position.
        sideMenu().onListItemClick(sideMenu().getListView(), null, sideMenuPosition(type), 0);
    }

    /** The side menu's messages: the message home. */
    private MainFragment messageHome() {
        // Opens messages from the side menu only when the message home is not already shown.
        if (!(start.shown() instanceof MainFragment)) {
            sideMenu(1);
        }
        waitFor(() -> start.shown() instanceof MainFragment && start.shown().getView() != null);
        return (MainFragment) start.shown();
    }

    private static TextView userTabView(MainFragment home, int index) {
        // The tabs view's first child holds one view per user tab, in tab order.
        return (TextView) ((ViewGroup) ((ViewGroup) home.getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index);
    }

    /** Taps the user's tab on the message home and gives its message list. */
    private MessageTabFragment userTab(int userID) {
        MainFragment home = messageHome();
        // Related users come first, and a user not among them keeps the index after them. For
        // related users 102 and 104, userID 101 gives index 2.
        List<AppUser> users = AppUser.getRelatedUsers();
        int index = users.size();
        for (int i = 0; i < users.size(); i++) {
            index = users.get(i).userID == userID ? i : index;
        }
        userTabView(home, index).performClick();
        // A one-element array lets the lambda store the fragment it finds.
        MessageTabFragment[] shown = new MessageTabFragment[1];
        waitFor(() -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                // The pager keeps neighbouring pages alive, so only the page with this USER
                // argument that is menu-visible and resumed is the one in view.
                if (f instanceof MessageTabFragment && f.getArguments().getInt("USER") == userID && f.isMenuVisible() && f.isResumed()) {
                    shown[0] = (MessageTabFragment) f;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static String item(MessageTabFragment list, int position) {
        // Builds a fresh row view from the list's adapter and reads its android.R.id.text2 line.
        return ((TextView) list.adapter.getView(position, null, list.listView).findViewById(android.R.id.text2)).getText().toString();
    }

    /** Taps the type's tab, then the message, and waits for the message to show. */
    private Fragment open(MessageTabFragment list, int typeTab, int messageID) {
        // Taps the type tab, then the row holding the message. If the ID is not listed, nothing is
        // clicked and the wait below does not end.
        list.tabsView.getChildAt(typeTab).performClick();
        for (int i = 0; i < list.messages.size(); i++) {
            if (list.messages.get(i).messageID == messageID) {
                list.listView.performItemClick(null, i, i);
            }
        }
        // Returns once a message detail screen shows and its message is loaded.
        waitFor(() -> start.shown() instanceof BaseMessageDetailFragment && ((BaseMessageDetailFragment) start.shown()).message != null);
        return start.shown();
    }

    /** The club enrolment form on the Homework tab, with its questions shown. */
    private FlexibleMessageDetailFragment questionnaire(MessageTabFragment list) {
        FlexibleMessageDetailFragment form = (FlexibleMessageDetailFragment) open(list, 1, 1007);
        // The form counts as ready when its question list shows all 11 question views.
        waitFor(() -> form.questionAdapter != null && form.questionListView.getChildCount() == 11);
        return form;
    }

    /** Types the password that a message type asks for before its messages show, and taps OK. */
    private void typeMessagePassword(String password) {
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The prompt's first EditText, found depth-first in the dialog's window.
        EditText field = (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(password);
        // Clears any earlier error, so the wait below reacts to this attempt's outcome only.
        field.setError(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns when the prompt closes after a right password, or when the field shows an error
        // after a wrong one.
        waitFor(() -> !dialog.isShowing() || field.getError() != null);
    }

    /** The message's status for its one recipient as the stand-in holds it now. */
    private JsonObject serverStatus(int messageID) {
        // Searches the server's messages table by ID. The first entry of the message's statuses is
        // the one recipient's status. Gives null when the ID is absent.
        for (JsonElement m : start.app.server.table("messages")) {
            if (m.getAsJsonObject().get("messageID").getAsInt() == messageID) {
                return m.getAsJsonObject().getAsJsonArray("statuses").get(0).getAsJsonObject();
            }
        }
        return null;
    }

    private ReplyConfirmDialogFragment confirmDialog() {
        // The reply dialog fragment found by its tag, or null while none is attached.
        return (ReplyConfirmDialogFragment) start.controller.get().getSupportFragmentManager().findFragmentByTag("ReplyConfirmDialogFragment");
    }

    /** Confirms the reply with the password: in the reply dialog of a questionnaire, else in the app's password dialog. */
    private void confirmWithPassword(String password) {
        // Waits for whichever confirmation appears: the reply dialog fragment with its dialog, or
        // a showing AlertDialog.
        waitFor(() -> confirmDialog() != null && confirmDialog().getDialog() != null
                || ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        if (confirmDialog() != null) {
            ((EditText) confirmDialog().getDialog().findViewById(R.id.password)).setText(password);
            confirmDialog().getDialog().findViewById(R.id.confirmButton).performClick();
        } else {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /** Waits for the app's message dialog with the title and taps OK. */
    private static void okMessage(String title) {
        // Waits until the latest dialog is showing with exactly this title, then taps its positive
        // button.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && title.equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    // ---------------------------------------------------------------- views

    private static View find(View view, Class<?> type) {
        // Depth-first, children in order. A view that is not a ViewGroup ends the loop at once.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the type that answers the question of the number (its tag is the question). */
    private static View field(View view, int number, Class<?> type) {
        // Only views whose tag is a MessageQuestions with this question number count, and they
        // must also be of the asked class.
        if (type.isInstance(view) && view.getTag() instanceof MessageQuestions && ((MessageQuestions) view.getTag()).questionNumber == number) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = field(((ViewGroup) view).getChildAt(i), number, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        // Matches exact text. Buttons and radio buttons are TextViews, so they are found by their
        // labels too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
