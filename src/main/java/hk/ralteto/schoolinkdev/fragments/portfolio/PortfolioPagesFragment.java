/*
 * Shows one portfolio page, found by the "pageID" argument, in the inherited web view. Pages of
 * type "link" load their URL. Other pages wrap their HTML content with padding and load it.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PortfolioPagesFragment extends BaseWebFragment {
    public PortfolioPages page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        int id = args.getInt("pageID");

        page = PortfolioPages.findPage(id);
        setTitle(page.getPageTitle());

        webView.getSettings().setBuiltInZoomControls(true);

        // Assumes type is non-null, since equals is called on it.
        loadFromLink = page.type.equals("link");

        if (loadFromLink) {
            String pageLink = page.getPageLink();
            webView.loadUrl(pageLink);
        } else {
            String html = UIHelpers.getHTMLWithPadding(page.getPageContent());

            // Using the API base URL as the base makes relative links and images inside the
            // content resolve against that host.
            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), html, "text/html", "UTF-8", "");
        }
    }
}
