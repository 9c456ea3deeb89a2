/*
 * Shows a single booking page in the inherited web view, using the "pageID" argument to find it.
 * Pages of type "link" load their URL directly; any other page has its HTML content wrapped with
 * padding and loaded inline.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class BookingPagesFragment extends BaseWebFragment {
  public BookingPages page;
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle args = this.getArguments();
    page = BookingPages.findPage(args.getInt("pageID"));
    this.setTitle(page.getPageTitle());
    webView.getSettings().setBuiltInZoomControls(true);
    // Only the exact type string "link" counts as a link. Every other value, including other
    // casings, falls through to inline content.
    loadFromLink = page.type.equals("link");
    if (loadFromLink) {
        String link = page.getPageLink();
       webView.loadUrl(link);
    }else {
        // The API's absolute root is the base URL, so relative links and images in the page
        // content resolve against the API server.
        webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(page.getPageContent()), "text/html", "UTF-8", "");
    }
  }
}
