package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * One received message: its title, sender, time and attachments above the body in bodyWebView,
 * with what the subclass adds in onMessageBound. The arguments name the message by "statusID" (one
 * recipient's row), or by "messageID" and "userID". The message is fetched again from the server
 * (loadMessage) and then marked read. currentUser is the message's recipient, the user who replies.
 */
public abstract class BaseMessageDetailFragment extends BaseImagePickerFragment implements View.OnClickListener {

    public Messages message;
    public MessageTypes messageType;
    public AppUser currentUser;
    public CustomerInfo customerInfo;

    /** Holds the views tagged "expiry", "reply", "reply_text" and "reply_radio". */
    public ViewGroup messageContainer;
    public WebView bodyWebView;
    public TextView titleView;
    public TextView infoView;
    public LinearLayout attachmentContainer;

    /** Called on the UI thread each time the message is (re)loaded. */
    public abstract void onMessageBound();

    /** Asks for the message password of a type that validates it, while none is stored. */
    public abstract void showPasswordInputDialog();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageContainer = view.findViewById(R.id.messageContainer);
        bodyWebView = view.findViewById(R.id.bodyWebView);
        titleView = view.findViewById(R.id.messageTitle);
        infoView = view.findViewById(R.id.messageInfo);
        attachmentContainer = view.findViewById(R.id.attachmentContainer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        customerInfo = application.getCustomerInfo();
        loadMessage();
    }

    @Override
    public void onResume() {
        super.onResume();
        showWatermark(AppSetting.WATERMARK_MESSAGE_DETAIL);
    }

    /**
     * Fetches the message and shows it, from the local copy when the fetch fails; a message that
     * is not stored at all closes the screen.
     */
    public void loadMessage() {
        Bundle args = getArguments();
        // When both are given, "statusID" wins over "messageID" and "userID".
        Messages stored = args.containsKey("statusID") ? Messages.findByStatus(args.getInt("statusID"))
                : Messages.findMessage(args.getInt("messageID"), args.getInt("userID"));
        // The stored copy's IDs replace the arguments' IDs. Without a stored copy the arguments'
        // IDs are still fetched.
        final int messageID = stored != null ? stored.messageID : args.getInt("messageID");
        final int userID = stored != null ? stored.userID : args.getInt("userID");
        // After the fetch, whether it succeeded or failed, the message is read again from local
        // storage. It then shows the fetched copy, or the older one.
        final Runnable bind = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                bindMessage(Messages.findMessage(messageID, userID));
            }
        };
        showProgress();
        AppManager.getMessageDetail(messageID, userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(bind);
            }

            @Override
            public void onFailure() {
                runOnUiThread(bind);
            }
        });
    }

    public void bindMessage(Messages loaded) {
        if (loaded == null) {
            // A message still not stored after the fetch closes the screen.
            popFragment();
            return;
        }
        message = loaded;
        messageType = message.getMessageType();
        // The recipient, who may be a related user rather than the default user.
        currentUser = AppUser.findUser(message.userID);
        // The fetched copy carries the server's read flag, so the mark is set after the fetch.
        if (!message.isRead) {
            message.markAsRead();
            UIHelpers.updateTabBadges(getActivity());
        }
        setTitle(messageType.getName());
        titleView.setText(message.title);
        infoView.setText(messageType.showSenderName ? message.getSenderName() + "  " + message.getSentTime() : message.getSentTime());
        // Cleared because loadMessage can run more than once on the same view.
        attachmentContainer.removeAllViews();
        // Reads public fields filePath1..filePath20 and originalFileName1..originalFileName20 by
        // name. If one of them is missing, getField throws and this method throws
        // IllegalStateException.
        for (int i = 1; i <= 20; i++) {
            try {
                String path = (String) Messages.class.getField("filePath" + i).get(message);
                String name = (String) Messages.class.getField("originalFileName" + i).get(message);
                if (path != null && !path.isEmpty()) {
                    Button button = new Button(getActivity());
                    // With no original name, the last path segment is the label, e.g.
                    // "files/7/report.pdf" gives "report.pdf".
                    button.setText(name != null && !name.isEmpty() ? name : path.substring(path.lastIndexOf('/') + 1));
                    // onClick reads the tag as {absolute URL, label} in this order.
                    button.setTag(new String[] {APIHttpClient.getAbsoluteUrl(path), button.getText().toString()});
                    button.setOnClickListener(this);
                    attachmentContainer.addView(button);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs after the attachments are built and before any password prompt.
        onMessageBound();
        // Prompts only when the type validates a password and the stored "messagePassword" is
        // empty or missing.
        if (messageType.enablePasswordValidation
                && PreferenceHelper.getSharedPreferences(getActivity()).getString("messagePassword", "").isEmpty()) {
            showPasswordInputDialog();
        }
    }

    /** Opens a tapped attachment; subclasses handle their own views and call this first. */
    @Override
    public void onClick(View v) {
        // Only direct children of attachmentContainer carry the String[] tag that the cast
        // expects.
        if (v.getParent() == attachmentContainer) {
            String[] file = (String[]) v.getTag();
            openFile(file[0], file[1]);
        }
    }
}
