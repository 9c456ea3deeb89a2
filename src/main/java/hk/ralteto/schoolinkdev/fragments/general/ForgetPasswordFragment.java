/*
 * Shows a contact form for a forgotten password and, after the user confirms, sends the entered
 * details to AppManager.contactCustomer. onCreateView binds the inputs and the button.
 * onActivityCreated then hides the phone or the email field to match the customer's delivery
 * channel and wires the click handler. A click opens a confirm dialog, then shows progress while
 * the request runs, then shows a result dialog. Subclasses reuse the whole flow by overriding
 * getEnquiryType, buildFormBody and onCreateView.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.nortetra.easyform.EasyTextInputLayout;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;

import okhttp3.FormBody;

public class ForgetPasswordFragment extends BaseFragment
        implements View.OnClickListener {

    /**
     * These fields are assigned in onCreateView and read by buildFormBody. A subclass that
     * inflates its own layout must assign every one of them, because buildFormBody dereferences
     * each without a check.
     */
    public EasyTextInputLayout studentNameInput;
    public EasyTextInputLayout studentClassInput;
    public EasyTextInputLayout parentNameInput;
    public EasyTextInputLayout parentMobilePhoneInput;
    public EasyTextInputLayout parentEmailInput;
    public EasyTextInputLayout usernameInput;
    public Button submitButton;

    /**
     * buildFormBody calls this rather than using a constant, so an override changes the
     * enquiryType sent: TechnicalSupportFragment returns "technical".
     */
    public String getEnquiryType(){
        return "forgetPassword";
    }

    /**
     * Returns the builder rather than a built body, so a subclass can append its own fields. A
     * field hidden in onActivityCreated is still sent with whatever text it holds, which may be
     * empty.
     */
    public FormBody.Builder buildFormBody(){
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("studentName", studentNameInput.getEditText().getText().toString());
        builder.add("studentClass", studentClassInput.getEditText().getText().toString());
        builder.add("parentName", parentNameInput.getEditText().getText().toString());
        builder.add("mobilePhone", parentMobilePhoneInput.getEditText().getText().toString());
        builder.add("email", parentEmailInput.getEditText().getText().toString());
        builder.add("username", usernameInput.getEditText().getText().toString());
        builder.add("enquiryType", getEnquiryType());
        return builder;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Panning keeps the focused field visible above the keyboard. onDestroy sets a different
        // mode when the fragment goes away.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The channel must be non-null, because equals is called on it. "Email" hides the phone
        // field and "Mobile Number" hides the email field. Any other value, such as "Both", leaves
        // both fields visible.
        if (application.getCustomerInfo().forgetPasswordDeliveryChannel.equals("Email")){
            parentMobilePhoneInput.setVisibility(View.GONE);
        }
        if (application.getCustomerInfo().forgetPasswordDeliveryChannel.equals("Mobile Number")) {
            parentEmailInput.setVisibility(View.GONE);
        }
        // onActivityCreated runs after onCreateView, so submitButton is already bound at this
        // point.
        submitButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.submitButton:
                // Nothing is sent until the user confirms. The progress indicator is shown inside
                // the confirm runnable, just before the request.
                UIHelpers.showConfirmDialog(getActivity(), R.string.contact_form_submit_title, R.string.contact_form_submit_message, new Runnable() {
                    @Override
                    public void run() {
                        showProgress();
                        // The body is built when the user confirms, so it carries the field text
                        // at that moment. Both callbacks hide the progress indicator before
                        // showing a dialog.
                        AppManager.contactCustomer(buildFormBody(), new AppManager.CompletionCallback() {
                            @Override
                            public void onFailure() {
                                hideProgress();
                                // The failure dialog gets a null callback, so the fragment stays
                                // open and the user can submit again.
                                UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_error_title, R.string.contact_form_error_message, null);
                            }

                            @Override
                            public void onSuccess() {
                                hideProgress();

                                // This runnable is handed to whichever success dialog is shown, so
                                // popping the fragment is left to that dialog.
                                Runnable popCallback = new Runnable() {
                                    @Override
                                    public void run() {
                                        popFragment();
                                    }
                                };

                                // "Both" picks the combined message and "Email" picks the email
                                // message. Every other value, "Mobile Number" included, falls
                                // through to the phone message.
                                if (application.getCustomerInfo().forgetPasswordDeliveryChannel.equals("Both")) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_success_title, R.string.contact_form_success_message_both, popCallback);

                                } else if (application.getCustomerInfo().forgetPasswordDeliveryChannel.equals("Email")) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_success_title, R.string.contact_form_success_message_email, popCallback);

                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_success_title, R.string.contact_form_success_message_phone, popCallback);
                                }

                            }
                        });
                    }
                });
                break;
            default:
                // Nothing.
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_forget_password, container, false);

        studentNameInput = (EasyTextInputLayout)view.findViewById(R.id.studentName);
        studentClassInput = (EasyTextInputLayout)view.findViewById(R.id.studentClass);
        parentNameInput = (EasyTextInputLayout)view.findViewById(R.id.parentName);
        parentMobilePhoneInput = (EasyTextInputLayout)view.findViewById(R.id.parentMobilePhone);
        parentEmailInput = (EasyTextInputLayout)view.findViewById(R.id.parentEmail) ;
        usernameInput = (EasyTextInputLayout)view.findViewById(R.id.username);

        submitButton = (Button)view.findViewById(R.id.submitButton);

        UIHelpers.setButtonStyle(submitButton, getContext());

        return view;

    }

    @Override
    public final void onDestroy() {
        // Replaces the pan mode set in onActivityCreated, so the setting does not stay on the
        // activity's window after this fragment is gone.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The title is set on every resume. TechnicalSupportFragment calls this first and then
        // overwrites it with its own title.
        setTitle(R.string.login_fragment_forget_password_button);
    }
}
