/*
 * Walks the app from a fresh start through choosing a school and the screens around sign-in. These
 * are a password gate in front of one school, an information page leading to public pages and to
 * sign-in, the forgot-password, technical-support and reset-password screens, and the policy
 * dialogs after sign-in. Each test drives one AppStart, which starts the activity, picks or
 * chooses a school and signs a user in. Before each tap, waitFor polls until the expected fragment
 * is shown and has a view. dialog and dialogMessage read Robolectric's latest AlertDialog, and
 * lastEnquiry reads the server's enquiries table to see what a form posted.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nortetra.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PublicPageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.schoolink.skhycmcj.R;

/** Choosing a school by its login page type, the help reached from the sign-in screen, and the policies after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SchoolChoiceTest {

    /**
     * One AppStart per test instance. A test may call start() on it again to reopen the app, as
     * the second gate test does.
     */
    private final AppStart start = new AppStart();

    @After
    public void restoreTheWorkManager() {
        AppStart.restoreWorkManager();
    }

    /**
     * Robolectric's most recent AlertDialog, or null while none has been created. It may already
     * be dismissed.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        // Gives null when no dialog exists. Otherwise it gives the text of the
        // android.R.id.message view. A dialog without that view throws here rather than returning
        // null.
        return dialog() == null ? null : ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aSchoolBehindAGateKeepsItUntilItsPasswordAndItsParentLandsOnTheMessageTabs() throws Exception {
        MainActivity activity = start.start();
        start.pickSchool(2);
        // Waits for the view as well as the fragment type, because the next lines read the gate's
        // fields, which need a created view.
        waitFor(() -> start.shown() instanceof PasswordAccessFragment && start.shown().getView() != null);
        PasswordAccessFragment gate = (PasswordAccessFragment) start.shown();

        // The main school's gate password is not the kindergarten's.
        gate.passwordField.setText("open-sesame");
        gate.loginButton.performClick();
        // The failure message shows while the gate stays in place, and its button is enabled again
        // so a second try is possible.
        waitFor(() -> activity.getString(R.string.login_fragment_failed_message).equals(dialogMessage()));
        assertTrue(start.shown() instanceof PasswordAccessFragment);
        assertTrue(gate.loginButton.isEnabled());

        gate.passwordField.setText("little-ones");
        gate.loginButton.performClick();
        waitFor(() -> start.shown() instanceof LoginFragment && start.shown().getView() != null);
        // The gate is passed, so the sign-in screen now belongs to the kindergarten and takes
        // kgparent.
        start.signIn("kgparent", "kgparent-pass");

        // The kindergarten lands on the messages, with the tab bar, not on the home grid; its startup pages show over them.
        waitFor(() -> start.shown() instanceof StartupPageListFragment);
        // Removes the startup pages shown on top, so the message home underneath becomes the shown
        // fragment.
        activity.popContent();
        waitFor(() -> start.shown() instanceof MainFragment && start.shown().getView() != null);
        assertEquals(202, AppUser.getDefaultUser().userID);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabBar).getVisibility());
        // A page of messages per user: the parent has no children at the kindergarten.
        ViewPager pages = start.shown().getView().findViewById(R.id.pager);
        // The pager's adapter count is its number of user pages. It is 1 here because the parent
        // has only its own page.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1);
        // Waits for AppStart's sync so it has finished before the test ends.
        start.awaitSync();
    }

    @Test
    public void aWrongGatePasswordStillAsksForItWhenTheSchoolIsPickedAgain() throws Exception {
        MainActivity activity = start.start();
        start.pickSchool(2);
        waitFor(() -> start.shown() instanceof PasswordAccessFragment && start.shown().getView() != null);
        PasswordAccessFragment gate = (PasswordAccessFragment) start.shown();
        gate.passwordField.setText("open-sesame");
        gate.loginButton.performClick();
        waitFor(() -> activity.getString(R.string.login_fragment_failed_message).equals(dialogMessage()));

        // The app opened again shows the picker, and the same school is behind its gate again.
        start.start();
        start.pickSchool(2);
        // Waits for either screen, so that if the gate is skipped the assertion below fails
        // instead of the wait running on.
        waitFor(() -> start.shown() instanceof PasswordAccessFragment || start.shown() instanceof LoginFragment);
        assertTrue(start.shown() instanceof PasswordAccessFragment);
    }

    @Test
    public void theInformationPageLeadsToThePublicPagesAndToSignIn() throws Exception {
        start.start();
        // The picker's webView must have loaded a page before its bridge is called.
        waitFor(() -> start.shown() instanceof SelectCustomerFragment && shadowOf(((SelectCustomerFragment) start.shown()).webView).getLastLoadedUrl() != null);
        // A school whose sign-in is behind an information page.
        JsonObject school = start.app.server.pageData("/selectCustomer/index").getAsJsonArray().get(0).getAsJsonObject();
        school.addProperty("loginPageType", 2);
        ((SelectCustomerFragment) start.shown()).webView.call("selectCustomer", school.toString(), null);
        waitFor(() -> start.shown() instanceof InformationFragment && start.shown().getView() != null);

        // The public pages that the school's server lists for a visitor.
        waitFor(() -> !Pages.findAllPages(true).isEmpty());
        ((InformationFragment) start.shown()).informationImageView.performClick();
        waitFor(() -> start.shown() instanceof PublicPageListFragment && start.shown().getView() != null);
        ListView pages = start.shown().getView().findViewById(android.R.id.list);
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals("School rules", ((Pages) pages.getAdapter().getItem(0)).getPageTitle());

        // Back on the information page, Enter leads on to sign-in.
        start.controller.get().popContent();
        waitFor(() -> start.shown() instanceof InformationFragment && start.shown().getView() != null);
        ((InformationFragment) start.shown()).enterButton.performClick();
        waitFor(() -> start.shown() instanceof LoginFragment && start.shown().getView() != null);
    }

    @Test
    public void theSignInScreenLeadsToForgotPasswordTechnicalSupportAndResetPassword() throws Exception {
        MainActivity activity = start.start();
        // After chooseSchool the shown view must hold the sign-in screen's buttons, which are
        // looked up next.
        start.chooseSchool(1);

        start.shown().getView().findViewById(R.id.forgetPasswordButton).performClick();
        waitFor(() -> start.shown() instanceof ForgetPasswordFragment && start.shown().getView() != null);
        ForgetPasswordFragment form = (ForgetPasswordFragment) start.shown();
        // The school answers by email: no mobile number is asked for.
        assertEquals(View.GONE, form.parentMobilePhoneInput.getVisibility());
        // A field left empty says so.
        form.studentNameInput.getEditText().requestFocus();
        form.studentClassInput.getEditText().requestFocus();
        assertEquals(activity.getString(R.string.message_detail_required_field), error(form.studentNameInput));
        // The mobile number is left empty because that input is hidden for this school. The name
        // now has text, so its error clears.
        fill(form, "Chan Siu Ming", "3A", "Chan Tai Wai", "", "wai@example.com", "parent");
        assertEquals(null, error(form.studentNameInput));

        form.submitButton.performClick();
        // The submit button opens a confirmation dialog, and its positive button sends the
        // enquiry.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.contact_form_success_message_email).equals(dialogMessage()));
        // The last row in the server's enquiries table is the one just posted.
        JsonObject enquiry = lastEnquiry();
        assertEquals("forgetPassword", enquiry.get("enquiryType").getAsString());
        assertEquals("Chan Siu Ming", enquiry.get("studentName").getAsString());
        assertEquals("wai@example.com", enquiry.get("email").getAsString());
        // Confirming the success dialog returns to the sign-in screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> start.shown() instanceof LoginFragment && start.shown().getView() != null);

        start.shown().getView().findViewById(R.id.technicalSupportButton).performClick();
        waitFor(() -> start.shown() instanceof TechnicalSupportFragment && start.shown().getView() != null);
        TechnicalSupportFragment support = (TechnicalSupportFragment) start.shown();
        // fill takes a ForgetPasswordFragment, so passing the support screen compiles only because
        // TechnicalSupportFragment is one.
        fill(support, "Chan Siu Ming", "3A", "Chan Tai Wai", "", "wai@example.com", "parent");
        support.technicalSupportInput.getEditText().setText("No sound on new messages");
        support.submitButton.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The earlier forgetPassword enquiry is still in the table, so the wait keys on the
        // enquiryType of the latest row.
        waitFor(() -> lastEnquiry() != null && "technical".equals(lastEnquiry().get("enquiryType").getAsString()));
        assertEquals("No sound on new messages", lastEnquiry().get("technicalSupport").getAsString());
        // Going back pops the support screen to sign-in.
        start.controller.get().popContent();
        waitFor(() -> start.shown() instanceof LoginFragment && start.shown().getView() != null);

        start.shown().getView().findViewById(R.id.resetPasswordButton).performClick();
        waitFor(() -> start.shown() instanceof ResetPasswordFragment
                && shadowOf(((ResetPasswordFragment) start.shown()).webView).getLastLoadedUrl() != null);
        String url = shadowOf(((ResetPasswordFragment) start.shown()).webView).getLastLoadedUrl();
        // The reset page loads with the signed-in access token in its query.
        assertTrue(url, url.contains("/resetPassword/index?access_token="));
    }

    /**
     * The values must match the six inputs in order; fewer than six throws
     * ArrayIndexOutOfBoundsException. Each field gets focus before its text, and the submit button
     * takes focus last. That way every field, including the last one, loses focus and runs its
     * check.
     */
    private static void fill(ForgetPasswordFragment form, String... values) {
        EasyTextInputLayout[] inputs = {form.studentNameInput, form.studentClassInput, form.parentNameInput,
                form.parentMobilePhoneInput, form.parentEmailInput, form.usernameInput};
        for (int i = 0; i < inputs.length; i++) {
            inputs[i].getEditText().requestFocus();
            inputs[i].getEditText().setText(values[i]);
        }
        form.submitButton.requestFocus();
    }

    /** The message below the field, or null while none shows. */
    private static String error(EasyTextInputLayout input) {
        // The layout's last child is its EditText while no error view has been added. Otherwise it
        // is the error TextView, and that view counts only while visible. A layout holding only
        // its EditText gives null.
        View error = input.getChildAt(input.getChildCount() - 1);
        return error instanceof EditText || error.getVisibility() != View.VISIBLE ? null : ((TextView) error).getText().toString();
    }

    private JsonObject lastEnquiry() {
        // The server's enquiries table, oldest row first. An empty table gives null.
        JsonArray enquiries = start.app.server.table("enquiries");
        return enquiries.size() == 0 ? null : enquiries.get(enquiries.size() - 1).getAsJsonObject();
    }

    @Test
    public void thePoliciesAfterSignInAreAcceptedOneByOneAndRejectingOneClosesTheApp() throws Exception {
        MainActivity activity = start.start();
        start.chooseSchool(1);
        start.signIn("teacher", "teacher-pass");
        waitFor(() -> start.shown() instanceof AppMenuFragment);

        // The policy dialog is looked up by its tag. The wait needs its webView because the scroll
        // below is sent there.
        waitFor(() -> policyDialog() != null && policyDialog().webView != null);
        HtmlDialogFragment first = policyDialog();
        // The buttons show once the policy is read to its end.
        assertEquals(View.GONE, first.buttonRow.getVisibility());
        // Reports a vertical scroll offset equal to the webView's height, which the dialog takes
        // as read to the end and shows its buttons.
        first.webView.onScrollChanged(0, first.webView.getHeight(), 0, 0);
        assertEquals(View.VISIBLE, first.buttonRow.getVisibility());
        first.getDialog().findViewById(R.id.confirmButton).performClick();
        // Confirming stores one accepted policy for user 101, the teacher who signed in.
        assertEquals(1, AppPolicy.findPolicies(101).size());

        // Waits for a second policy dialog, a different instance from the first, before its cancel
        // button is tapped.
        waitFor(() -> policyDialog() != null && policyDialog() != first && policyDialog().getDialog() != null);
        policyDialog().getDialog().findViewById(R.id.cancelButton).performClick();
        // Rejecting a policy finishes the activity, and no second policy record is stored.
        assertTrue(activity.isFinishing());
        assertEquals(1, AppPolicy.findPolicies(101).size());
        start.awaitSync();
    }

    private HtmlDialogFragment policyDialog() {
        // Null while no fragment with that tag is attached.
        return (HtmlDialogFragment) start.controller.get().getSupportFragmentManager().findFragmentByTag("tagHtmlDialogFragment");
    }
}
