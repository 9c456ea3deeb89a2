/*
 * Shows a message whose reply is a form of questions, or a single read/acknowledge button, and
 * sends the user's reply to the server. When a message is bound, onMessageBound renders its HTML
 * and either fetches questions and earlier replies through loadReplyQuestions or sets up the read
 * button. The fetched data feeds a QuestionAdapter whose answers map holds the current answers,
 * keyed by question number. onClick checks those answers, builds the reply payload and posts it
 * after a confirm dialog; a reply that picks a payment item goes on to the payment screen. Answers
 * survive rotation through onSaveInstanceState and an image pick or pause through
 * savedReplyValues, and they are put back only after the adapter is rebuilt.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linearlistview.LinearListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.PaymentRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ReplyStatisticsFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewNonReplyFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewResultFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Acts as the image-attach callback for the question list: the adapter reports a picked image
 * through onGetImage, tied to the question in pendingImageIndex.
 */
public class FlexibleMessageDetailFragment extends BaseMessageDetailFragment implements QuestionAdapter.AttachImageListener {

    public TextView expiryDateView;
    public TextView readExpiryDateView;
    public LinearListView questionListView;
    public Button sendReplyButton;
    public Button viewNonReplyButton;
    public Button viewResultButton;
    public Button viewReplyStatisticsButton;
    public Button viewPaymentRecordsButton;
    public Button readButton;

    /**
     * Filled by loadReplyQuestions from the server JSON, in server order; onClick and the payment
     * check expect this order to follow question numbers.
     */
    public ArrayList<MessageQuestions> questions;
    /**
     * Earlier replies by this user, fetched with the message's statusID; stays empty when the
     * server returns anything other than a JSON array.
     */
    public ArrayList<MessageReplies> replies;
    public QuestionAdapter questionAdapter;
    /**
     * Holds the Bundle from onActivityCreated until loadReplyQuestions has applied its
     * "replyValues" entry, then is set to null so later reloads do not apply it again.
     */
    public Bundle savedInstanceState = null;
    /**
     * Answers kept across onPause or an image pick; applied after the saved Bundle in
     * loadReplyQuestions, so when both exist these win.
     */
    public HashMap savedReplyValues;
    public SharedPreferences preferences;

    /**
     * Maps a question number to the local path of an image to upload with the reply; each entry
     * becomes one multipart file part.
     */
    public final HashMap<Integer, String> attachmentPaths = new HashMap<>();
    /**
     * Question number whose image pick is in progress; must be set before the picker returns,
     * because onGetImage stores the result under it.
     */
    public int pendingImageIndex;

    @Override
    @CallSuper
    public void onMessageBound() {
        // Only flexible-reply messages are handled here; any other message is handed to
        // MessageDetailFragment with the same arguments.
        if (message.isFlexibleReply) {
            // The base URL is the API root, so relative links and images in the message HTML
            // resolve against the server.
            bodyWebView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), message.getHTML(), "text/html", "UTF-8", null);
            // Messages with reply fields get the question form; others may show just the single
            // read button.
            if (message.hasReplyFields()) {
                loadReplyQuestions(0);
                updateReplyButtons();
            } else {
                updateReplyButtons();
                // The read button is only set up for users allowed to reply to this message type,
                // and only for simple-reply messages.
                if (currentUser.canReplyMessage(message.messageTypeID)) {
                    if (message.isSimpleReply) {
                        if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                            readExpiryDateView.setVisibility(View.VISIBLE);
                            readExpiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
                        } else readExpiryDateView.setVisibility(View.GONE);
                        // An expired message the user has not replied to gets a disabled button
                        // with a fixed background; a replied one counts as done even after expiry.
                        if (!message.hasSimpleReplied() && message.isActualExpired()) {
                            readButton.setText(R.string.message_expired);
                            readButton.setBackgroundColor(0XFFE1E1E1);
                            readButton.setVisibility(View.VISIBLE);
                            readButton.setEnabled(false);
                            readButton.setOnClickListener(null);
                        } else {
                            readButton.setEnabled(true);
                            readButton.setVisibility(View.VISIBLE);
                            readButton.setText(messageType.getSimpleReplyName());
                            // Only an unreplied message keeps a click listener; a replied one
                            // shows the replied text, dimmed, with no listener.
                            if (!message.hasSimpleReplied()) {
                                readButton.setOnClickListener(this);
                            } else {
                                readButton.setText(R.string.message_item_replied);
                                readButton.setAlpha(0.3f);
                                readButton.setOnClickListener(null);
                            }
                        }
                    }
                }
            }
        } else {
            Fragment fragment = new MessageDetailFragment();
            fragment.setArguments(getArguments());
            switchFragment(fragment);
        }
    }

    /**
     * Fetches the questions, then the user's earlier replies, then builds the adapter on the UI
     * thread. attempt counts retries: each question-fetch error schedules another try 500 ms later
     * until attempt reaches 5, so there are at most six requests (attempts 0 through 5) before the
     * retry dialog appears.
     */
    public final void loadReplyQuestions(final int attempt) {
        // With no network or no application object, no request is made and the retry dialog is
        // shown straight away.
        if (application != null && application.isNetworkAvailable()) {
            showProgress(false);
            AppManager.getMessageQuestions(message.messageID, message.userID, new AppManager.GetJsonCallback() {
                @Override
                public void onSuccess(JsonElement json) {
                    // A reply that is not a JSON array counts as a failed load and shows the retry
                    // dialog instead of rendering a form.
                    if (!(json instanceof JsonArray)) {
                        hideProgress();
                        showNetworkRetryDialog();
                        return ;
                    }

                    questions = new ArrayList<MessageQuestions>();
                    JsonArray questionsJson = json.getAsJsonArray();
                    for (int i = 0; i < questionsJson.size(); ++i) {
                        MessageQuestions question = new Gson().fromJson(questionsJson.get(i), MessageQuestions.class);
                        questions.add(question);
                    }
                    // Replies are fetched only after the questions have parsed, because the
                    // adapter needs both lists to fill in earlier answers.
                    AppManager.getMessageReplies(message.statusID, new AppManager.GetJsonCallback() {
                        @Override
                        public void onSuccess(JsonElement json) {
                            replies = new ArrayList<MessageReplies>();
                            if (json != null && json instanceof JsonArray) {
                                JsonArray array = json.getAsJsonArray();
                                for (int i = 0; i < array.size(); ++i) {
                                    MessageReplies reply = new Gson().fromJson(array.get(i), MessageReplies.class);
                                    replies.add(reply);
                                }
                            }

                            // The callbacks may run off the UI thread, so every view change is
                            // posted through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reveals the views tagged "reply" in the message layout,
                                    // which stay hidden until questions have loaded.
                                    UIHelpers.showViewsByTag(messageContainer, "reply");
                                    if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                                        expiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
                                    } else expiryDateView.setVisibility(View.GONE);

                                    if (currentUser.canReplyMessage(message.messageTypeID)) {
                                        // With no earlier reply, the form is editable until
                                        // expiry; once the user has replied, it also needs the
                                        // message to be editable. For example, replied + editable
                                        // + not expired gives true, while replied + not editable
                                        // gives false.
                                        boolean canEdit = !message.hasUserReplies() ? !message.isActualExpired() : (message.isEditable() && !message.isActualExpired());

                                        // Starts from a disabled list and a visible but disabled
                                        // send button, then enables what canEdit and completion
                                        // allow.
                                        questionListView.setEnabled(false);
                                        sendReplyButton.setVisibility(View.VISIBLE);
                                        sendReplyButton.setEnabled(false);
                                        sendReplyButton.setOnClickListener(null);
                                        if (canEdit) {
                                            questionListView.setEnabled(true);
                                            // An editable but not completed message hides the send
                                            // button and still lets the user change answers.
                                            if (message.isCompleted()) {
                                                sendReplyButton.setEnabled(true);
                                                sendReplyButton.setOnClickListener(FlexibleMessageDetailFragment.this);
                                            } else sendReplyButton.setVisibility(View.GONE);
                                        } else {
                                            // When editing is no longer possible, the button text
                                            // tells why: already replied (dimmed) or expired
                                            // (fixed background).
                                            if (message.hasUserReplies()) {
                                                sendReplyButton.setText(R.string.message_item_replied);
                                                sendReplyButton.setAlpha(0.3f);
                                            } else {
                                                sendReplyButton.setText(R.string.message_expired);
                                                sendReplyButton.setBackgroundColor(0XFFE1E1E1);
                                            }
                                        }
                                    } else questionListView.setEnabled(false);

                                    FragmentActivity activity = getActivity();
                                    // Payment lookups use the message's owner (message.userID),
                                    // which may differ from currentUser.
                                    boolean canMakePayment = AppUser.findUser(message.userID).canMakePayment();
                                    // A fresh adapter is built on each load, so answers from an
                                    // earlier adapter come back only through savedInstanceState or
                                    // savedReplyValues below.
                                    QuestionAdapter adapter = new QuestionAdapter();
                                    adapter.enabledMap = new HashMap<>();
                                    adapter.answers = new HashMap<>();
                                    adapter.disabledOptions = new HashMap<>();
                                    adapter.dropdownOptions = new HashMap<>();
                                    adapter.activity = activity;
                                    adapter.listView = questionListView;
                                    adapter.inflater = LayoutInflater.from(activity);
                                    adapter.questions = questions;
                                    adapter.questionIds = new HashMap<>();
                                    adapter.repliesMap = new HashMap<>();
                                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                    builder.resetViewBeforeLoading(true);
                                    builder.cacheInMemory(true);
                                    builder.cacheOnDisk(true);
                                    adapter.imageOptions = builder.build();
                                    // Indexes earlier replies by questionID so each question can
                                    // find its own reply in the next loop.
                                    for (MessageReplies reply : replies) {
                                        adapter.repliesMap.put(reply.questionID, reply);
                                    }
                                    // Fill in earlier replies; a dependent question is only enabled when its parent's answer matches
                                    for (MessageQuestions question : questions) {
                                        adapter.questionIds.put(question.questionNumber, question.questionID);
                                        // Dropdown options are stored per question number so the
                                        // adapter can build choice rows without the question list.
                                        adapter.dropdownOptions.put(question.questionNumber, question.getQuestionNumberDropdownOptions());
                                        if (adapter.repliesMap.containsKey(question.questionID)) {
                                            adapter.answers.put(question.questionNumber, ((MessageReplies) adapter.repliesMap.get(question.questionID)).replyValue);
                                            if (question.hasDependency()) {
                                                int dependQuestion = question.getDependQuestion();
                                                if ((Boolean) adapter.enabledMap.get(dependQuestion)
                                                        && question.getDependValue().contains(adapter.answers.get(dependQuestion))) {
                                                    adapter.enabledMap.put(question.questionNumber, adapter.listView.isEnabled());
                                                } else {
                                                    adapter.enabledMap.put(question.questionNumber, Boolean.FALSE);
                                                }
                                            } else {
                                                adapter.enabledMap.put(question.questionNumber, adapter.listView.isEnabled());
                                            }
                                        } else if (question.hasDependency()) {
                                            adapter.enabledMap.put(question.questionNumber, Boolean.FALSE);
                                            adapter.answers.put(question.questionNumber, "NA");
                                        } else {
                                            adapter.enabledMap.put(question.questionNumber, adapter.listView.isEnabled());
                                            adapter.answers.put(question.questionNumber, "");
                                        }
                                        // Every question starts with an empty list of disabled
                                        // options.
                                        adapter.disabledOptions.put(question.questionNumber, new ArrayList<>());
                                    }
                                    // Payment items are offered only when the message owner can
                                    // make payments.
                                    adapter.paymentEnabled = canMakePayment;
                                    questionAdapter = adapter;
                                    questionAdapter.attachImageListener = FlexibleMessageDetailFragment.this;
                                    // Answers saved in the Bundle before rotation replace the
                                    // defaults filled in above; the Bundle is cleared so a retry
                                    // does not apply it again.
                                    if (savedInstanceState != null && savedInstanceState.containsKey("replyValues")) {
                                        questionAdapter.setAnswers((HashMap<Integer, String>) savedInstanceState.getSerializable("replyValues"));
                                        savedInstanceState = null;
                                    }
                                    // Answers kept from onPause or an image pick are applied last,
                                    // so they override the Bundle values.
                                    if (savedReplyValues != null) {
                                        questionAdapter.setAnswers(savedReplyValues);
                                        savedReplyValues = null;
                                    }
                                    questionListView.setAdapter(questionAdapter);

                                    // Progress is hidden only after the adapter is attached, so
                                    // the form does not appear half built.
                                    hideProgress();
                                }
                            });
                        }

                        // A failure while fetching replies only hides progress: no form is built
                        // and no retry is offered.
                        @Override
                        public void onError(Exception exception) {
                            exception.printStackTrace();
                            hideProgress();
                        }
                    });
                }

                @Override
                public void onError(Exception exception) {
                    exception.printStackTrace();
                    // Retries run on the application's scheduled executor; attempt + 1 carries the
                    // count into the next call.
                    if (attempt < 5) {
                        application.executor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                loadReplyQuestions(attempt + 1);
                            }
                        }, 500, TimeUnit.MILLISECONDS);
                    } else {
                        hideProgress();
                        showNetworkRetryDialog();
                    }
                }
            });

        } else showNetworkRetryDialog();
    }

    /**
     * Asks whether to retry; confirming restarts loading with a fresh attempt count of 0,
     * cancelling pops this fragment.
     */
    public final void showNetworkRetryDialog() {
        UIHelpers.showConfirmDialog(getActivity(), R.string.network_retry_title, R.string.network_retry_message, new Runnable() {
            @Override
            public void run() {
                loadReplyQuestions(0);
            }
        }, new Runnable() {
            @Override
            public void run() {
                popFragment();
            }
        });
    }

    /**
     * Keeps the restored Bundle for loadReplyQuestions, which runs later once the message is
     * bound, and loads the preferences that hold the stored message password.
     */
    @Override
    @CallSuper
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        this.preferences = PreferenceHelper.getSharedPreferences(getActivity());
    }

    /**
     * Handles every button: the view buttons open detail screens for this messageID,
     * sendReplyButton checks and posts the form, readButton posts a plain read reply.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.viewResultButton) {
            Fragment fragment = new ViewResultFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (id == R.id.sendReplyButton) {
            // Validation stops at the first question with a problem, shows a toast naming its
            // title, and sends nothing.
            HashMap<Integer, String> answers = questionAdapter.answers;
            for (MessageQuestions question : questions) {
                // An empty answer is refused; choice questions ask the user to pick an option,
                // other types ask for an answer.
                if (answers.get(question.questionNumber).isEmpty()) {
                    if (question.getQuestionType() == MessageQuestions.QuestionType.singleChoice || question.getQuestionType() == MessageQuestions.QuestionType.multipleChoice) {
                        UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_select_options) + " \"" + question.questionTitle + "\"");
                        return ;
                    } else {
                        UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_answer_question) + " \"" + question.questionTitle + "\"");
                        return ;
                    }
                } else if (question.getQuestionType() == MessageQuestions.QuestionType.numberInput
                        && !Objects.equals(answers.get(question.questionNumber), "NA")) {
                    try {
                        double inputValue = Double.parseDouble(answers.get(question.questionNumber));
                        if (inputValue < question.minValue || inputValue > question.maxValue) {
                            UIHelpers.showToast(getActivity(), question.questionTitle + ": " + String.format(getActivity().getString(R.string.message_detail_number_input_validation), question.minValue, question.maxValue));
                            return ;
                        }
                    } catch (NumberFormatException exception) {
                        exception.printStackTrace();
                        return ;
                    }
                }
            }

            // Each answer becomes {questionID, replyValue}, with the question number mapped back
            // to its server questionID through questionIds.
            final JsonArray replyArray = new JsonArray();
            for (Map.Entry<Integer, String> entry : answers.entrySet()) {
                JsonObject json = new JsonObject();
                json.addProperty("questionID", (Integer) questionAdapter.questionIds.get(entry.getKey()));
                json.addProperty("replyValue", entry.getValue());
                replyArray.add(json);
            }

            // Decides which endpoint to call: the reply needs payment when the owner can pay and
            // any answer picks a payment item.
            final boolean requiresPayment;
            if (AppUser.findUser(message.userID).canMakePayment()) {
                boolean hasPayment = false;
                QuestionLoop:
                for (Map.Entry<Integer, String> entry : answers.entrySet()) {
                    // Assumes question numbers start at 1 and match list order: question number 3
                    // is read from index 2.
                    MessageQuestions question = (MessageQuestions) questionAdapter.questions.get(entry.getKey() - 1);
                    String value = entry.getValue();
                    if (value == null) continue;
                    // Multiple-choice answers hold several items joined by the "--;;--" separator,
                    // so each item is checked on its own; the labelled break ends the outer loop
                    // on the first payment item found.
                    if (question.getQuestionType().equals(MessageQuestions.QuestionType.multipleChoice)) {
                        String[] items = value.split("--;;--");
                        for (String item : items) {
                            if (question.hasPaymentItem(item)) {
                                hasPayment = true;
                                break QuestionLoop;
                            }
                        }
                    } else {
                        if (question.hasPaymentItem(value)) {
                            hasPayment = true;
                            break QuestionLoop;
                        }
                    }
                }
                requiresPayment = hasPayment;
            } else {
                requiresPayment = false;
            }


            // run() confirms without a typed password, so onConfirm(null) falls back to the stored
            // password; onConfirm with an input hashes what the user typed.
            final UIHelpers.ConfirmPasswordInterface confirmPasswordInterface = new UIHelpers.ConfirmPasswordInterface() {
                @Override
                public void run() {
                    onConfirm(null);
                }

                @Override
                public void onConfirm(EditText passwordInput) {
                    showProgress(false);
                    // The reply goes as a multipart form so that image attachments can go in the
                    // same request as the JSON answers.
                    final MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("statusID", Integer.toString(message.statusID))
                            .addFormDataPart("messageID", Integer.toString(message.messageID))
                            .addFormDataPart("userID", Integer.toString(currentUser.userID))
                            .addFormDataPart("userReply", "1")
                            .addFormDataPart("messageReplies", replyArray.toString());
                    // Each attachment part is named after its question number, so an image for
                    // question 3 is sent as "attachments[q_3]" with a png media type.
                    for (Map.Entry<Integer, String> entry: attachmentPaths.entrySet()) {
                        File file = new File(entry.getValue());
                        requestBodyBuilder.addFormDataPart("attachments[q_" + Integer.toString(entry.getKey()) + "]", file.getName(), RequestBody.create(MediaType.parse("image/png"), file));
                    }

                    String password = preferences.getString("messagePassword", "");
                    // A typed password is hashed with APIHelper.md5Hex and the keyboard is hidden;
                    // without one, the stored password is sent only if the message type turns on
                    // password validation and it is not empty.
                    if (passwordInput != null) {
                        requestBodyBuilder.addFormDataPart("password", APIHelper.md5Hex(passwordInput.getText().toString()));
                        UIHelpers.hideKeyboard(getContext(), passwordInput.getWindowToken());
                    } else {
                        if (messageType.enablePasswordValidation && !password.equals("")) requestBodyBuilder.addFormDataPart("password", password);
                    }
                    // Payment replies go to /api/createPaymentReply, all others to
                    // /api/replyMessage.
                    APIHttpClient.post(requiresPayment ? "/api/createPaymentReply" : "/api/replyMessage", requestBodyBuilder.build(), new APIHttpClient.FutureCallback() {
                        @Override
                        public void onException(int httpStatus, Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            if (e != null) {
                                //Network error
                                if (httpStatus == 403) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                                } else if (httpStatus == 400) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                }
                                e.printStackTrace();
                            }
                            tracker.send((new HitBuilders.EventBuilder()).set("&ec", "Message").set("&ea", "Reply").setValue(0L).build());
                        }

                        @Override
                        public void onGetData(int httpStatus, Object data) {
                            JsonObject json = (JsonObject)data;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });

                            //Server error
                            if (httpStatus != 200) {
                                tracker.send((new HitBuilders.EventBuilder()).set("&ec", "Message").set("&ea", "ReplyResult").setValue(0L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                return ;
                            }

                            //API Error
                            if (json.get("success").getAsBoolean()) {
                                tracker.send((new HitBuilders.EventBuilder()).set("&ec", "Message").set("&ea", "ReplyResult").setValue(1L).build());
                                if (requiresPayment) {
                                    Bundle paymentArgs = new Bundle();
                                    paymentArgs.putSerializable("message", message);
                                    Fragment paymentFragment = new MessagePaymentWebFragment();
                                    paymentFragment.setArguments(paymentArgs);
                                    pushFragment(paymentFragment);
                                } else {
                                    // The success text depends on modifyBeforeDeadline, choosing
                                    // between two messages.
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, message.modifyBeforeDeadline ? R.string.message_reply_success_message2 : R.string.message_reply_success_message, new Runnable() {
                                        @Override
                                        public void run() {
                                            loadMessage();
                                        }
                                    });
                                }
                            } else {
                                tracker.send((new HitBuilders.EventBuilder()).set("&ec", "Message").set("&ea", "ReplyResult").setValue(0L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            }
                        }
                    });
                }
            };

            // The reply is sent only from the confirm dialog, which gets the JSON reply, the
            // statusID and the questions to show a summary and calls the password interface on
            // confirm.
            Bundle args = new Bundle();
            args.putString("replyArray", replyArray.toString());
            args.putInt("statusID", message.statusID);
            args.putSerializable("questions", questions);
            ReplyConfirmDialogFragment fragment = new ReplyConfirmDialogFragment();
            fragment.setArguments(args);
            fragment.passwordConfirmListener = confirmPasswordInterface;
            fragment.show(getFragmentManager(), "ReplyConfirmDialogFragment");
        } else if (id == R.id.viewNonReplyButton) {
            Fragment fragment = new ViewNonReplyFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (id == R.id.viewReplyStatisticsButton) {
            Fragment fragment = new ReplyStatisticsFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (id == R.id.viewPaymentRecordsButton) {
            Fragment fragment = new PaymentRecordsFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (id == R.id.readButton) {
            // The read reply sends only the status, message and user IDs, with no answers or
            // attachments, and the same password rules as the form reply.
            final UIHelpers.ConfirmPasswordInterface confirmPasswordInterface = new UIHelpers.ConfirmPasswordInterface() {
                @Override
                public void run() {
                    onConfirm(null);
                }

                @Override
                public void onConfirm(EditText passwordInput) {
                    showProgress(false);
                    WeakHashMap<String, String> params = new WeakHashMap<String, String>();
                    params.put("statusID", Integer.toString(message.statusID));
                    params.put("messageID", Integer.toString(message.messageID));
                    params.put("userID", Integer.toString(currentUser.userID));
                    // password is null when validation is off; the check below tests validation
                    // before calling equals, so the null is never dereferenced.
                    String password = messageType.enablePasswordValidation ? preferences.getString("messagePassword", "") : null;
                    if (passwordInput != null) {
                        params.put("password", APIHelper.md5Hex(passwordInput.getText().toString()));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    } else {
                        if (messageType.enablePasswordValidation && !password.equals("")) params.put("password", password);
                    }
                    APIHttpClient.post("/api/replyMessage", params, new APIHttpClient.FutureCallback() {
                        @Override
                        public void onException(int httpStatus, Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            if (e != null) {
                                //Network error
                                if (httpStatus == 403) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                                } else if (httpStatus == 400) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                }
                                e.printStackTrace();
                            }
                            tracker.send((new HitBuilders.EventBuilder()).set("&ec", "Message").set("&ea", "Reply").setValue(0L).build());
                        }

                        @Override
                        public void onGetData(int httpStatus, Object data) {
                            JsonObject json = (JsonObject)data;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });

                            //Server error
                            if (httpStatus != 200) {
                                tracker.send((new HitBuilders.EventBuilder()).set("&ec", "Message").set("&ea", "ReplyResult").setValue(0L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                return ;
                            }

                            //API Error
                            if (json.get("success").getAsBoolean()) {
                                tracker.send((new HitBuilders.EventBuilder()).set("&ec", "Message").set("&ea", "ReplyResult").setValue(1L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, R.string.message_reply_success_message, new Runnable() {
                                    @Override
                                    public void run() {
                                        loadMessage();
                                    }
                                });
                            } else {
                                tracker.send((new HitBuilders.EventBuilder()).set("&ec", "Message").set("&ea", "ReplyResult").setValue(0L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            }
                        }
                    });
                }
            };

            // When the customer and user both require reply confirmation, a password prompt is
            // shown unless validation is on and a password is already stored; in that case, and
            // whenever confirmation is not required, a plain confirm dialog is shown and the
            // stored password is used.
            if (customerInfo.replyMessageConfirm && (currentUser.isReplyConfirm())) {
                String prevSentPassword = preferences.getString("messagePassword", "");
                if (messageType.enablePasswordValidation && !prevSentPassword.equals(""))
                    UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirmPasswordInterface);
                else
                    UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_password_confirm_message, confirmPasswordInterface);
            } else {
                UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirmPasswordInterface);
            }
        }
    }

    /**
     * Inflates the layout with the question list and reply buttons; the views are found in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flexible_detail, null);
    }

    /**
     * Binds the view fields and styles the two reply buttons; the other buttons keep their layout
     * style.
     */
    @Override
    @CallSuper
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        expiryDateView = (TextView) view.findViewById(R.id.expiryDate);
        readExpiryDateView = (TextView) view.findViewById(R.id.readExpiryDate);
        questionListView = (LinearListView) view.findViewById(R.id.questionListView);
        sendReplyButton = (Button) view.findViewById(R.id.sendReplyButton);
        viewNonReplyButton = (Button) view.findViewById(R.id.viewNonReplyButton);
        viewResultButton = (Button) view.findViewById(R.id.viewResultButton);
        viewReplyStatisticsButton = (Button) view.findViewById(R.id.viewReplyStatisticsButton);
        viewPaymentRecordsButton = (Button) view.findViewById(R.id.viewPaymentRecordsButton);
        readButton = (Button) view.findViewById(R.id.readButton);

        UIHelpers.setButtonStyle(sendReplyButton, getContext());
        UIHelpers.setButtonStyle(readButton, getContext());
    }

    /**
     * Saves the current answers so loadReplyQuestions can restore them after re-creation; the
     * message type ID is also kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (questionAdapter != null) outState.putSerializable("replyValues", questionAdapter.answers);
        if (message != null) outState.putInt("messageTypeID", message.messageTypeID);
    }

    /**
     * Staff-style buttons appear only for users who can view status, and only on completed
     * messages; each is then given a listener or disabled with a fixed background.
     */
    public final void updateReplyButtons() {
        if (currentUser.canViewStatus(message.messageTypeID) && message.isCompleted()) {
            viewReplyStatisticsButton.setVisibility(View.VISIBLE);
            viewPaymentRecordsButton.setVisibility(View.VISIBLE);
            viewNonReplyButton.setVisibility(View.VISIBLE);
            viewResultButton.setVisibility(View.VISIBLE);

            viewResultButton.setOnClickListener(this);
            viewNonReplyButton.setOnClickListener(this);
            // Reply statistics need questions and enableViewReplies; a message without questions
            // also disables the non-reply list unless it is a simple-reply message.
            if (message.hasQuestions) {
                if (message.enableViewReplies) {
                    viewReplyStatisticsButton.setOnClickListener(this);
                } else {
                    viewReplyStatisticsButton.setEnabled(false);
                    viewReplyStatisticsButton.setBackgroundColor(0XFFEFEFEF);
                }
            } else {
                if (!message.isSimpleReply) {
                    viewNonReplyButton.setEnabled(false);
                    viewNonReplyButton.setBackgroundColor(0XFFEFEFEF);
                }
                viewReplyStatisticsButton.setEnabled(false);
                viewReplyStatisticsButton.setBackgroundColor(0XFFEFEFEF);
            }

            // Payment records are clickable only for payment messages.
            if (message.isPayment) {
                viewPaymentRecordsButton.setOnClickListener(this);
            } else {
                viewPaymentRecordsButton.setEnabled(false);
                viewPaymentRecordsButton.setBackgroundColor(0XFFEFEFEF);
            }
        }
    }

    /**
     * Stores the picked image path as the answer for the pending question, and the path from
     * getFilePath() as its upload file. savedReplyValues refers to the adapter's own answers map,
     * so the put changes the live answers too, and the same map is kept for the next rebuild.
     */
    @Override
    public void onGetImage(String filePath) {
        savedReplyValues = questionAdapter.answers;
        savedReplyValues.put(pendingImageIndex, filePath);
        attachmentPaths.put(pendingImageIndex, getFilePath());
        questionAdapter.setAnswers(savedReplyValues);
        questionAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the password input dialog for the message tab; only cancel does anything, closing the
     * dialog and switching to MainFragment.
     */
    @Override
    public void showPasswordInputDialog() {
        UIHelpers.MessageListTabInputPasswordInterface messageListTabInputPassword = new UIHelpers.MessageListTabInputPasswordInterface() {
            @Override
            public void run() {

            }

            @Override
            public void onPasswordChanged(JsonElement json) {
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                Fragment fragment = new MainFragment();
                switchFragment(fragment);
            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), messageListTabInputPassword);
    }

    /**
     * Keeps the live answers map so a later reload of the form, for example after an image pick,
     * brings back what the user entered.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (questionAdapter != null) savedReplyValues = questionAdapter.answers;
    }
}
