package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class AboutSchoolFragment extends BaseWebFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.about_our_school);

        // get content from client
        APIHttpClient.getString("/api/getAppInfo", new APIHttpClient.FutureCallback() {
                    @Override
                    public void onGetData(int reqCode, Object data) {
                        final String html = (String) data;
                        // WebView calls are posted to the UI thread because the callback is not
                        // assumed to run there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A response starting with "http" is loaded as a link and flagged
                                // with loadFromLink; anything else is treated as HTML and wrapped
                                // with padding.
                                if (html.startsWith("http")) {
                                    loadFromLink = true;
                                    webView.loadUrl(html);
                                }
                                else {
                                    // Relative links inside the returned HTML resolve against the
                                    // API root URL.
                                    webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""),
                                            UIHelpers.getHTMLWithPadding(html), "text/html", "UTF-8", "");
                                }
                            }
                        });

                    }

                    @Override
                    public void onException(int reqCode, Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any failure shows this plain message instead of leaving the page
                                // blank.
                                webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), "No Internet Connection", "text/html", "UTF-8", "");
                            }
                        });
                    }
                }
        );
    }
}
