package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web screens' WebViewClient: hands the page events to the fragment's hooks, and ends the
 * progress indicator and the pull-to-reload when a page is loaded.
 */
public class CommonWebViewClient extends WebViewClient {

    public final BaseWebFragment fragment;

    public CommonWebViewClient(BaseWebFragment fragment) {
        this.fragment = fragment;
    }

    /** An e-mail to write in the user's mail app, as a mailto: link gives it. */
    public static Intent createMailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the share chooser to apps that send e-mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_CC, cc);
        return intent;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        fragment.onPageStarted(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs on every finished page, reloads included, so both the progress indicator and the
        // pull-down spinner stop.
        fragment.hideProgress();
        // Guarded because the field is public and only set in onViewCreated.
        if (fragment.swipeRefreshLayout != null) {
            fragment.swipeRefreshLayout.setRefreshing(false);
        }
        fragment.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True means the fragment has handled the link and the web view won't load it.
        return fragment.shouldOverrideUrlLoading(view, url);
    }
}
