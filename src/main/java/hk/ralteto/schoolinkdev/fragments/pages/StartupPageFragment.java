/*
 * Shows one startup page, chosen by the "pageID" argument, in the base class's web view, with zoom
 * controls turned on. The page's title becomes the screen title. A page of type "link" loads its
 * URL directly. Any other page has its HTML content padded and loaded against the API server's
 * base URL.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Startup page fragment
 */
public class StartupPageFragment extends BaseWebFragment {

  /* variables */
  public StartupPage page;

  /* Android life cycle */

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle args = getArguments(); //获取Bundle
    this.page = StartupPage.findPage(args.getInt("pageID")); //根据pageID找到启动page
    setTitle(this.page.getPageTitle()); //设置页面标题
    this.webView.getSettings().setBuiltInZoomControls(true); //启用WebView内置缩放

    // Only the exact type string "link" selects URL loading; every other value is treated as
    // inline HTML.
    this.loadFromLink = this.page.type.equals("link"); //page的type属性是否是link
    if (this.loadFromLink) { //如果是link
      String pageContent = this.page.getPageLink();
      this.webView.loadUrl(pageContent); //加载特定url进webview
    } else { //否则 webview 加载page内容
      // Using the API base URL as the document base makes relative resources in the stored content
      // load from the server.
      this.webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""),
              UIHelpers.getHTMLWithPadding(this.page.getPageContent()),
              "text/html", "UTF-8", ""); //加载page的HTML内容
    }
  }
}
