/*
 * Payment web page for one message. The message comes from the fragment arguments when the view is
 * created. When the base class delivers an OAuth access token, the page loads a payment URL built
 * from the OAuth domain, the token, the default user's ID and the message's status ID. JavaScript
 * in the page can call backToMessage to leave this screen.
 */
package hk.ralteto.schoolinkdev.fragments.messages.payment;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;

public class MessagePaymentWebFragment extends CommonPaymentFragment {

  /* constants */
  public static final int DEFAULT_STATUS = 0;

  /* variables */
  public Messages message;

  /* Android life cycle */

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    //获取传递过来的消息
    this.message = (Messages) getArguments().get("message");
  }

  @Override
  public final void onTokenReceived(String accessToken) {
    // With a null token no URL is loaded and the web view keeps whatever it showed before.
    if (accessToken != null) {
      AppUser defaultUser = AppUser.getDefaultUser(); //获取默认用户
      String oauthDomain = OAuthManager.getOAuthDomain(this.application); //OAuth域名
      // For example, with default user ID 5 and status ID 12, the path
      // "/messagePayment/index?access_token=<token>&defaultUserID=5&statusID=12" is added to the
      // OAuth domain.
      oauthDomain = oauthDomain + String.format("/messagePayment" +
              "/index?access_token=%s&defaultUserID=%d&statusID=%d", accessToken, defaultUser.userID, this.message.statusID); //生成加上了access_token等字符串的完全的url
      this.webView.loadUrl(oauthDomain); //加载消息url
    }
  }

  /**
   * Exposed to the page's JavaScript. It pops this fragment off the stack and returns the argument
   * it was given unchanged.
   */
  @JavascriptInterface
  public Object backToMessage(Object object) {
    popFragment();
    return object;
  }
}
