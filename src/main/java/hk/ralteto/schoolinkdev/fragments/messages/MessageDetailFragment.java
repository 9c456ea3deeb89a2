/*
 * Fills a message detail screen with up to five reply questions and sends the user's answers.
 * After the message is bound, onMessageBound shows or hides the expiry line and each reply
 * container, and builds each question's input with setupReplyField. It then calls
 * updateReplyState, which writes stored answers back and disables the fields and send button when
 * no new reply is allowed. A send click reads every present field through getReplyValue, stopping
 * at the first empty one, and hands the answers to a ReplyConfirmListener behind a confirm dialog.
 * The result and non-reply buttons open other fragments keyed by the message ID.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class MessageDetailFragment extends BaseMessageDetailFragment implements View.OnClickListener {

    /**
     * Containers for reply questions one to five; each holds a title, a radio group and a text
     * field. They are looked up in onViewCreated and are null before that runs.
     */
    public LinearLayout replyContainer1;
    public LinearLayout replyContainer2;
    public LinearLayout replyContainer3;
    public LinearLayout replyContainer4;
    public LinearLayout replyContainer5;
    public TextView expiryDateView;

    public Button sendReplyButton;
    public Button viewResultButton;
    public Button viewNonReplyButton;

    // Shows a stored answer in a reply field and makes it read-only.
    public static void fillReplyField(LinearLayout container, String type, String answer)
    {
        // For both choice types the answer is matched against button text, so a stored "3" for a
        // number field checks the button labelled "3". Every button is disabled even when none
        // matches, and types other than the three known ones leave the container untouched.
        if (type.equals("multipleChoice") || type.equals("number")) {
            RadioGroup radioGroup = container.findViewById(R.id.replyRadioGroup);
            for (int i = 0; i < radioGroup.getChildCount(); i++)
            {
                RadioButton radioButton = (RadioButton)radioGroup.getChildAt(i);
                radioButton.setEnabled(false);
                if (radioButton.getText().toString().equals(answer))
                {
                    radioButton.setChecked(true);
                }
            }
        }
        else if (type.equals("freeText"))
        {
            EditText replyField = container.findViewById(R.id.replyField);
            replyField.setText(answer);
            replyField.setEnabled(false);

        }
    }

    @Override
    public final void onMessageBound()
    {
        viewResultButton.setOnClickListener(this);
        viewNonReplyButton.setOnClickListener(this);
        // Homework messages show the expiry row even without reply fields; messages with reply
        // fields show it again along with the reply rows, so the expiry text is set in both
        // branches. In either branch a null or empty expiry date hides only the date text view.
        if (message.isHomework) {
            UIHelpers.showViewsByTag(messageContainer, "expiry");

            if ((message.expiryDate != null) &&
                    (!message.expiryDate.isEmpty())) {

                expiryDateView.setText(getString(R.string.message_expiry_date) +
                        " " +
                        message.getExpiryDate(getString(R.string.expiry_date_format)));
            } else {
                expiryDateView.setVisibility(View.GONE);
            }
        }

        // Reply rows appear only when the message type allows replies and the message has at least
        // one field. Each of the five containers is then either built or hidden on its own.
        if (messageType.replyField && message.hasReplyFields()) {
            UIHelpers.showViewsByTag(messageContainer, "expiry");
            UIHelpers.showViewsByTag(messageContainer, "reply");

            if ((message.expiryDate != null) &&
                    (!message.expiryDate.isEmpty())) {

                expiryDateView.setText(getString(R.string.message_expiry_date) +
                        " " +
                        message.getExpiryDate(getString(R.string.expiry_date_format)));
            } else {
                expiryDateView.setVisibility(View.GONE);
            }
            if (message.hasReplyField1())
            {
                setupReplyField(replyContainer1, message.replyTitle, message.replyType, message.replyNumberStart, message.replyNumberEnd, message.replyOption1, message.replyOption2, message.replyOption3, message.replyOption4, message.replyOption5);
            } else {
                replyContainer1.setVisibility(View.GONE);
            }

            if (message.hasReplyField2())
            {
                setupReplyField(replyContainer2, message.reply2Title, message.reply2Type, message.reply2NumberStart, message.reply2NumberEnd, message.reply2Option1, message.reply2Option2, message.reply2Option3, message.reply2Option4, message.reply2Option5);
            } else {
                replyContainer2.setVisibility(View.GONE);
            }

            if (message.hasReplyField3())
            {
                setupReplyField(replyContainer3, message.reply3Title, message.reply3Type, message.reply3NumberStart, message.reply3NumberEnd, message.reply3Option1, message.reply3Option2, message.reply3Option3, message.reply3Option4, message.reply3Option5);
            } else {
                replyContainer3.setVisibility(View.GONE);
            }

            if (message.hasReplyField4())
            {
                setupReplyField(replyContainer4, message.reply4Title, message.reply4Type, message.reply4NumberStart, message.reply4NumberEnd, message.reply4Option1, message.reply4Option2, message.reply4Option3, message.reply4Option4, message.reply4Option5);
            } else {
                replyContainer4.setVisibility(View.GONE);
            }
            if (message.hasReplyField5())
            {
                setupReplyField(replyContainer5, message.reply5Title, message.reply5Type, message.reply5NumberStart, message.reply5NumberEnd, message.reply5Option1, message.reply5Option2, message.reply5Option3, message.reply5Option4, message.reply5Option5);
            } else {
                replyContainer5.setVisibility(View.GONE);
            }
        } else {
            UIHelpers.hideViewsByTag(messageContainer, "reply");
        }
        // Must follow setupReplyField, because fillReplyField checks and disables the radio
        // buttons that setupReplyField creates.
        updateReplyState();

        // Loads the message HTML with the API root as base URL, so relative links and images in
        // the body resolve against the server.
        bodyWebView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), message.getHTML(), "text/html", "UTF-8", null);
    }

    /**
     * Sets the question title and builds the input for one container: choice buttons from the
     * non-empty options, a text field for free text, or one button per integer in an inclusive
     * range. For number type with start 1 and end 5, buttons labelled "1" to "5" are added; when
     * start exceeds end, no button is added.
     */
    public final void setupReplyField(LinearLayout container, String replyTitle, String replyType, int replyNumberStart, int replyNumberEnd, String option1, String option2, String option3, String option4, String option5)
    {
        TextView replyTitleView = container.findViewById(R.id.replyTitle);
        replyTitleView.setText(replyTitle);

        // The send listener is attached here, so it is only set when at least one reply field is
        // built; updateReplyState may clear it again.
        sendReplyButton.setOnClickListener(this);

        if (replyType.equals("multipleChoice")) {
            UIHelpers.hideViewsByTag(container, "reply_text");

            RadioGroup radioGroup = container.findViewById(R.id.replyRadioGroup);
            // Clearing first keeps a second bind from stacking duplicate buttons.
            radioGroup.removeAllViews();

            // Empty options are skipped, so options "A", "", "C", "", "" give two buttons.
            if (!option1.equals("")) {
                addRadioOption(radioGroup, option1);
            }

            if (!option2.equals("")) {
                addRadioOption(radioGroup, option2);
            }

            if (!option3.equals("")) {
                addRadioOption(radioGroup, option3);
            }

            if (!option4.equals("")) {
                addRadioOption(radioGroup, option4);
            }

            if (!option5.equals("")) {
                addRadioOption(radioGroup, option5);
            }
        } else if (replyType.equals("freeText")) {
            // Free-text questions hide the radio part and keep the text field.
            UIHelpers.hideViewsByTag(container, "reply_radio");

        } else if (replyType.equals("number")) {
            UIHelpers.hideViewsByTag(container, "reply_text");

            RadioGroup radioGroup = container.findViewById(R.id.replyRadioGroup);
            radioGroup.removeAllViews();
            for (int i = replyNumberStart; i <= replyNumberEnd; i++) {
                addRadioOption(radioGroup, Integer.toString(i));
            }
        }
    }

    /**
     * Creates one full-width radio button labelled with the value. The label doubles as the answer
     * sent, since getReplyValue returns the checked button's text.
     */
    public final void addRadioOption(RadioGroup radioGroup, String value)
    {
        RadioButton radioButton = new RadioButton(getActivity());
        radioButton.setText(value);
        radioButton.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioGroup.addView(radioButton);
    }

    /**
     * Returns the entered or selected answer, or null after showing an error: a field error for
     * empty text, or a toast naming the question for an unchecked group. Unknown types also return
     * null, which stops sending.
     */
    public final String getReplyValue(LinearLayout container, String replyType, String replyTitle)
    {
        if (replyType.equals("freeText"))
        {
            EditText editText = container.findViewById(R.id.replyField);

            if (editText.getText().length() > 0) {
                return editText.getText().toString();
            } else {
                editText.setError(getString(R.string.message_detail_required_field));
                return null;
            }
        }
        else if (replyType.equals("multipleChoice") || replyType.equals("number"))
        {
            RadioGroup group = container.findViewById(R.id.replyRadioGroup);
            // With nothing checked the id is -1 and the lookup finds no button.
            int selectedId = group.getCheckedRadioButtonId();
            RadioButton selectedButton = group.findViewById(selectedId);

            if (selectedButton != null) {
                return selectedButton.getText().toString();
            } else {
                UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_select_options) + " " + replyTitle);

                return null;
            }
        }

        return null;
    }

    // Locks the reply fields once the message is answered, expired or may not be replied to.
    public final void updateReplyState() {
        if (messageType.replyField && message.hasReplyFields()) {
            // Any one of three conditions locks the form: an existing reply, expiry, or a user
            // without reply permission for this message type.
            if (message.hasUserReplies() || message.isExpired() || !currentUser.canReplyMessage(message.messageTypeID)) {
                if (message.hasReplyField1()) {
                    fillReplyField(replyContainer1, message.replyType, message.userReply);
                }
                if (message.hasReplyField2()) {
                    fillReplyField(replyContainer2, message.reply2Type, message.userReply2);
                }
                if (message.hasReplyField3()) {
                    fillReplyField(replyContainer3, message.reply3Type, message.userReply3);
                }
                if (message.hasReplyField4()) {
                    fillReplyField(replyContainer4, message.reply4Type, message.userReply4);
                }
                if (message.hasReplyField5()) {
                    fillReplyField(replyContainer5, message.reply5Type, message.userReply5);
                }
                // Clearing the listener and disabling keeps a locked form from being sent. An
                // expired but unanswered message keeps the button visible with the expired label
                // and grey colour, while an answered or forbidden one hides it.
                sendReplyButton.setOnClickListener(null);
                sendReplyButton.setEnabled(false);
                if (message.isExpired()) {
                    sendReplyButton.setText(R.string.message_expired);
                    sendReplyButton.setBackgroundColor(0xffe1e1e1);
                }
                if (message.hasUserReplies() || !currentUser.canReplyMessage(message.messageTypeID)) {
                    sendReplyButton.setVisibility(View.GONE);
                }
            }
            // Result and non-reply buttons are shown only for users allowed to view status, and
            // only when reply fields exist; nothing here hides them otherwise.
            if (currentUser.canViewStatus(message.messageTypeID)) {
                viewResultButton.setVisibility(View.VISIBLE);
                viewNonReplyButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onClick(View v)
    {
        // The base class handles the click first.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.viewResultButton:
                Fragment fragment = new ViewResultFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("messageID", message.messageID);
                fragment.setArguments(bundle);

                pushFragment(fragment);
                break;
            case R.id.sendReplyButton:
                String reply1Answer = "";
                String reply2Answer = "";
                String reply3Answer = "";
                String reply4Answer = "";
                String reply5Answer = "";

                // Fields are read in order and the first missing answer aborts the send, so later
                // fields are not checked and no dialog opens. Absent fields stay as empty strings
                // in the request.
                if (message.hasReplyField1()) {
                    reply1Answer = getReplyValue(replyContainer1, message.replyType, message.replyTitle);
                    if (reply1Answer == null) {
                        return;
                    }
                }

                if (message.hasReplyField2()) {
                    reply2Answer = getReplyValue(replyContainer2, message.reply2Type, message.reply2Title);
                    if (reply2Answer == null) {
                        return;
                    }
                }

                if (message.hasReplyField3()) {
                    reply3Answer = getReplyValue(replyContainer3, message.reply3Type, message.reply3Title);
                    if (reply3Answer == null) {
                        return;
                    }
                }

                if (message.hasReplyField4()) {
                    reply4Answer = getReplyValue(replyContainer4, message.reply4Type, message.reply4Title);
                    if (reply4Answer == null) {
                        return;
                    }
                }

                if (message.hasReplyField5()) {
                    reply5Answer = getReplyValue(replyContainer5, message.reply5Type, message.reply5Title);
                    if (reply5Answer == null) {
                        return;
                    }
                }

                ReplyConfirmListener confirmListener = new ReplyConfirmListener(this, reply1Answer, reply2Answer, reply3Answer, reply4Answer, reply5Answer);
                // A password dialog is used only when both the customer setting and the user's own
                // setting require it; otherwise a plain confirm dialog runs the same listener.
                if (customerInfo.replyMessageConfirm && currentUser.isReplyConfirm()) {
                    UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_password_confirm_message, confirmListener);
                } else {
                    UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirmListener);
                }
                break;
            case R.id.viewNonReplyButton:
                fragment = new ViewNonReplyFragment();
                bundle = new Bundle();
                bundle.putInt("messageID", message.messageID);
                fragment.setArguments(bundle);

                pushFragment(fragment);
                break;
        }
    }

    @Override
    public final void onGetImage(String url)
    {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates with no parent view, so the layout is not attached here; the returned view is
        // attached by the caller.
        View view = inflater.inflate(R.layout.fragment_detail, null);

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Base setup runs first; then the reply views are cached for the binding and reply
        // methods.
        super.onViewCreated(view, savedInstanceState);

        replyContainer1 = view.findViewById(R.id.replyContainer1);
        replyContainer2 = view.findViewById(R.id.replyContainer2);
        replyContainer3 = view.findViewById(R.id.replyContainer3);
        replyContainer4 = view.findViewById(R.id.replyContainer4);
        replyContainer5 = view.findViewById(R.id.replyContainer5);
        expiryDateView = view.findViewById(R.id.expiryDate);
        viewResultButton = view.findViewById(R.id.viewResultButton);
        viewNonReplyButton = view.findViewById(R.id.viewNonReplyButton);

        sendReplyButton = view.findViewById(R.id.sendReplyButton);
        UIHelpers.setButtonStyle(sendReplyButton, getContext());
    }

    /**
     * On this screen the password dialog only reacts to cancel, which dismisses it and switches to
     * a new MainFragment; the run and password-changed callbacks do nothing.
     */
    @Override
    public final void showPasswordInputDialog() {
        UIHelpers.MessageListTabInputPasswordInterface inputPasswordInterface = new UIHelpers.MessageListTabInputPasswordInterface() {

            @Override
            public void run() {

            }

            @Override
            public void onPasswordChanged(JsonElement result) {

            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                MainFragment mainFragment =new MainFragment();
                switchFragment(mainFragment);
            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), inputPasswordInterface);
    }
}
