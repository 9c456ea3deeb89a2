/*
 * Sends the collected answers to the reply API once the user confirms, with an optional password.
 * onConfirm builds the request from the fragment's message and user plus the five answers, shows
 * progress, and posts it. The callback hides progress, then on success updates and saves the
 * locally stored message and has the fragment refetch messages and lock its reply fields. Error
 * codes map to distinct dialogs.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.WeakHashMap;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Holds the fragment and the five answers captured when send was clicked; answers for absent
 * fields are empty strings.
 */
class ReplyConfirmListener implements UIHelpers.ConfirmPasswordInterface
{
    public final MessageDetailFragment fragment;
    public final String reply1Answer;
    public final String reply2Answer;
    public final String reply3Answer;
    public final String reply4Answer;
    public final String reply5Answer;

    public ReplyConfirmListener(MessageDetailFragment fragment, String reply1Answer, String reply2Answer, String reply3Answer, String reply4Answer, String reply5Answer)
    {
        this.fragment = fragment;
        this.reply1Answer = reply1Answer;
        this.reply2Answer = reply2Answer;
        this.reply3Answer = reply3Answer;
        this.reply4Answer = reply4Answer;
        this.reply5Answer = reply5Answer;
    }

    /**
     * A plain confirm calls this, so the request goes out without a password entry.
     */
    @Override
    public final void run() {
        onConfirm(null);
    }

    @Override
    public final void onConfirm(EditText passwordView) {
        final MessageDetailFragment fragment = this.fragment;
        fragment.showProgress();

        WeakHashMap<String, String> params = new WeakHashMap<>();
        // The status, message and user ids are sent as decimal strings alongside the five answers.
        params.put("statusID", Integer.toString(fragment.message.statusID));
        params.put("messageID", Integer.toString(fragment.message.messageID));
        params.put("userID", Integer.toString(fragment.currentUser.userID));
        params.put("userReply", reply1Answer);
        params.put("userReply2", reply2Answer);
        params.put("userReply3", reply3Answer);
        params.put("userReply4", reply4Answer);
        params.put("userReply5", reply5Answer);

        // Only the password dialog passes a view; its text is sent as an MD5 hex digest, and the
        // keyboard is hidden.
        if (passwordView != null) {
            params.put("password", APIHelper.md5Hex(passwordView.getText().toString()));
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);
        }
        APIHttpClient.post("/api/replyMessage", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int responseCode, Exception e)
            {
                fragment.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.hideProgress();
                    }
                });
                // Dialogs are shown only when an exception is passed: 403 gives the reply error,
                // 400 the missing-answer message, and any other code a network error.
                if (e != null) {
                    if (responseCode == 403) {
                        UIHelpers.showMessageDialog(fragment.getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                    } else if (responseCode == 400) {
                        UIHelpers.showMessageDialog(fragment.getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                    } else {
                        UIHelpers.showMessageDialog(fragment.getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onGetData(int responseCode, Object response)
            {
                final JsonObject result = (JsonObject)response;

                fragment.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.hideProgress();
                    }
                });

                // Success needs both a 200 status and a true "success" field; a 200 with false
                // shows the reply error, any other status a network error.
                if (responseCode == 200) {
                    if (result.get("success").getAsBoolean()) {
                        // The stored copy is looked up by message and user id, updated with the
                        // sent answers and saved, then becomes the fragment's message so
                        // updateReplyState works from the new replies. If none is found, the
                        // fragment keeps its current message.
                        Messages message = Messages.findMessage(fragment.message.messageID, fragment.message.userID);
                        if (message != null) {
                            message.userReply = reply1Answer;
                            message.userReply2 = reply2Answer;
                            message.userReply3 = reply3Answer;
                            message.userReply4 = reply4Answer;
                            message.userReply5 = reply5Answer;

                            message.save();

                            fragment.message = message;
                        }

                        // Refetching messages and locking the form run on the UI thread because
                        // they touch views.
                        fragment.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) fragment.getActivity()).fetchMessages(true);
                                fragment.updateReplyState();
                            }
                        });

                    } else {
                        UIHelpers.showMessageDialog(fragment.getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                    }
                } else {
                    UIHelpers.showMessageDialog(fragment.getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                }
            }
        });
    }
}
