/*
 * Reuses the forgot-password form flow (confirm, send, result dialog) with its own layout, one
 * extra technicalSupport field and the enquiry type "technical". It inherits the final
 * onActivityCreated and onClick from ForgetPasswordFragment unchanged, so channel-based hiding and
 * submission behave the same.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nortetra.easyform.EasyTextInputLayout;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import okhttp3.FormBody;

public class TechnicalSupportFragment extends ForgetPasswordFragment implements
        View.OnClickListener {

    /**
     * Bound in onCreateView and appended to the request by buildFormBody.
     */
    public EasyTextInputLayout technicalSupportInput;

    @Override
    public final String getEnquiryType(){
        return "technical";
    }

    @Override
    public final FormBody.Builder buildFormBody(){
         // The superclass adds all shared fields, including enquiryType, which it reads through
         // getEnquiryType. The body therefore carries enquiryType=technical followed by
         // technicalSupport.
         FormBody.Builder builder = super.buildFormBody();
        builder.add("technicalSupport", technicalSupportInput.getEditText().getText().toString());

        return builder;

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must contain every id the base fields use. The base fields are reassigned
        // here, and onActivityCreated and buildFormBody read each of them.
        View view = inflater.inflate(R.layout.fragment_technical_support, container, false);

        studentNameInput = (EasyTextInputLayout)view.findViewById(R.id.studentName);
        studentClassInput = (EasyTextInputLayout)view.findViewById(R.id.studentClass);
        parentNameInput = (EasyTextInputLayout)view.findViewById(R.id.parentName);
        parentMobilePhoneInput = (EasyTextInputLayout)view.findViewById(R.id.parentMobilePhone);
        parentEmailInput = (EasyTextInputLayout)view.findViewById(R.id.parentEmail) ;
        usernameInput = (EasyTextInputLayout)view.findViewById(R.id.username);

        submitButton = (Button)view.findViewById(R.id.submitButton);

        technicalSupportInput = (EasyTextInputLayout)view.findViewById(R.id.technicalSupport);

        UIHelpers.setButtonStyle(submitButton, getContext());

        return view;

    }

    @Override
    public final void onResume(){
        // super.onResume sets the forgot-password title first, and this call then replaces it.
        super.onResume();
        setTitle(R.string.login_fragment_technical_support_button);
    }
}
