package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;

/**
 * The school's Facebook page (argument FB_URL), browsed in the app.
 */
public class FacebookFragment extends BaseWebFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.menu_facebook);
        // Set before loading, so links within the page's host stay in the app and others open in
        // the browser.
        loadFromLink = true;
        webView.loadUrl(getArguments().getString("FB_URL"));
    }
}
