/*
 * Builds the confirmation dialog shown before a message reply is sent. It picks one of two
 * layouts: one with a password box, or one with only buttons. It can also list a summary of the
 * questions and the chosen answers. The fragment's arguments must hold "statusID", "questions" and
 * "replyArray". The caller sets passwordConfirmListener, and the confirm button hands that
 * listener either the password EditText or null. The confirm button always closes the dialog
 * afterwards, whether or not a listener is set.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.linearlistview.LinearListView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.ReplySummaryAdapter;
import hk.ralteto.schoolinkdev.base.BaseDialogFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

/**
 * Reply confirmation dialog
 */
public class ReplyConfirmDialogFragment extends BaseDialogFragment {

  /* variables */
  public UIHelpers.ConfirmPasswordInterface passwordConfirmListener;

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    CustomerInfo customer = CustomerInfo.getDefaultCustomer(getActivity()); //获取默认customer
    final AppUser defaultUser = AppUser.getDefaultUser(); //默认user
    // The message is looked up by the status ID in the arguments; its type decides whether
    // password validation applies.
    Messages message = Messages.findByStatus(getArguments().getInt("statusID")); //根据状态获取Messages
    MessageTypes messageType = message.getMessageType(); //获取messageTypes
    ArrayList questions = (ArrayList) getArguments().getSerializable("questions"); //获取Bundle中问卷
    // The replies arrive as a JSON string and are parsed here, then passed with the questions to
    // the summary adapter.
    JsonArray replies = APIHttpClient.parseForJsonArray(getArguments().getString("replyArray"));
    SharedPreferences prefs = PreferenceHelper.getSharedPreferences(getActivity());
    // This stays null unless the password layout is inflated; the confirm listener relies on that
    // null to tell the two layouts apart.
    EditText passwordField = null; //密码EditText 
    View dialogView = null; //对话窗对象
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater(); //布局
    String passwordKey = "messagePassword"; //保存在SharedPreferences的password key
  	 //根据customer的replyMessageConfirm属性，user的replyConfirm和messageType的enablePasswordValidation属性决定显示一个按钮还是一个edittext的对话窗
    if (customer.replyMessageConfirm && defaultUser.isReplyConfirm()) {   //如果customer以及默认user的replyConfirm都是true
      // When nothing is stored under the key, the empty default comes back, which counts as "no
      // saved password".
      String password = prefs.getString(passwordKey, ""); //获取Prefereces中的密码
      // The password box appears when validation is off for this message type, or when no password
      // is saved. For example, with both confirm flags true, validation on and a saved password,
      // the branch goes to the button-only layout; with no saved password it shows the password
      // box.
      if (!messageType.enablePasswordValidation || password.equals(""))
      {
        dialogView = inflater.inflate(R.layout.ui_reply_dialog_password, null); //有编辑框的密码对话窗
        TextView txtPasswordTitle = (TextView) dialogView.findViewById(R.id.passwordTitle);
        txtPasswordTitle.setTextColor(UIHelpers.getTopBarTextColor(getActivity())); //设置文本颜色
        txtPasswordTitle.setBackgroundColor(UIHelpers.getTopBarColor(getActivity())); //设置文本背景颜色
        passwordField = (EditText) dialogView.findViewById(R.id.password); //设置EditText文本框
        passwordField.setHint(R.string.message_detail_password_confirm_message); //设置提示文本
      } else {
        dialogView = inflater.inflate(R.layout.ui_reply_dialog_confirm, null); //纯按钮的密码对话窗
      }
    } else {
      dialogView = inflater.inflate(R.layout.ui_reply_dialog_confirm, null); //默认纯按钮的确认对话窗
    }

    // Both layouts must contain a view with id title, cancelButton and confirmButton, because
    // these lookups run whichever layout was inflated.
    TextView txtConfirmTitle = (TextView) dialogView.findViewById(R.id.title);
    txtConfirmTitle.setTextColor(UIHelpers.getTopBarTextColor(getActivity()));
    txtConfirmTitle.setBackgroundColor(UIHelpers.getTopBarColor(getActivity()));

    // The answer summary is filled only for messages with reply fields that are not simple
    // replies; otherwise the list view is left empty.
    if (message.hasReplyFields() && !message.isSimpleReply) { //如果消息包含可回复字段及消息不是简单回复类型
      LinearListView questionReply = dialogView.findViewById(R.id.questionListView); 
      // The payment flag comes from the user the message belongs to, not from the default user
      // read above.
      AppUser user = AppUser.findUser(message.userID); //获取message的userid对应的user
      boolean paymentEnabled = user.canMakePayment(); //user支付状态
      ReplySummaryAdapter questionAdapter = new ReplySummaryAdapter(getActivity(), questions, replies, paymentEnabled);
      questionReply.setAdapter(questionAdapter);
    }

    //生成对话窗
    alert.setView(dialogView);
    AlertDialog dialog = alert.create();
    // Removes the platform title bar, so the layout's coloured title view serves as the header.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    //设置取消按钮
    Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    //设置确定按钮
    Button confirmButton = (Button) dialogView.findViewById(R.id.confirmButton);
    confirmButton.setBackgroundColor(UIHelpers.getButtonColor(getActivity()));
    confirmButton.setTextColor(UIHelpers.getButtonTextColor(getActivity()));
    // passwordField is assigned more than once, so a final copy is needed for the anonymous
    // listener to capture it.
    final EditText confirmPasswordField = passwordField; //供确定按钮监听器使用
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With the password layout the listener gets the EditText and reads the typed password
        // itself; with the button-only layout it gets null. If no listener is set, the click only
        // dismisses the dialog.
        if (passwordConfirmListener != null && confirmPasswordField != null) //监听器以及密码EditText都不为空，就传递密码EditText
        {
          passwordConfirmListener.onConfirm(confirmPasswordField);
        } else if (passwordConfirmListener != null) //监听器不为空，就传递null
        {
          passwordConfirmListener.onConfirm(null);
        }
        dialog.dismiss(); //关闭对话窗
      }
    });

    return dialog;
  }
}
