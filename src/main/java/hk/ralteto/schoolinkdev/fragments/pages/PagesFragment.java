/*
 * Shows one page, chosen by the "pageID" argument, in the base class's web view, with built-in
 * zoom controls turned on. A page whose type is "link" loads its URL directly. Any other page has
 * its stored HTML wrapped with padding and loaded as text/html. Relative URLs in that HTML resolve
 * against the API server's base URL.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Page content fragment, shows a single page in a web view
 */
public class PagesFragment extends BaseWebFragment {

  //数据库中查找的page
  public Pages page;

  /* Android life cycle */
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle args = getArguments(); 
    this.page = Pages.findPage(args.getInt("pageID")); //根据pageID在数据库中找到page
    setTitle(this.page.getPageTitle());

    this.webView.getSettings().setBuiltInZoomControls(true);//启用WebView内置缩放
    // loadFromLink is a base-class field, so the setting is recorded for the base class as well as
    // used in the branch below.
    this.loadFromLink = this.page.type.equals("link"); //page的type属性是否是link
    if (loadFromLink) { //如果是link,加载page的链接
      String pageContent = this.page.getPageLink();
      webView.loadUrl(pageContent); //设置WebView加载的url
    } else { //如果是text
      // Passing the API base URL lets relative image and link paths in the stored HTML resolve
      // against the server.
      webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""),
                                  UIHelpers.getHTMLWithPadding(this.page.getPageContent()),
                                  "text/html", "UTF-8", ""); //以HTML内容加载page
    }
  }
}
