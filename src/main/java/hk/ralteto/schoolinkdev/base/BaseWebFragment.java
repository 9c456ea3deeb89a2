package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.schoolink.skhycmcj.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import wendu.dsbridge.DWebView;

/**
 * A screen that shows a web page or HTML content. The page may call this fragment's
 * {@code @JavascriptInterface} methods (the bridge's, the scanner's, the printer's, a subclass's);
 * a file field of the page picks an image; pulling down reloads. Content given as HTML opens its
 * links in the browser, a page loaded from its link (loadFromLink) follows links to its own host itself.
 */
public abstract class BaseWebFragment extends BasePrinterFragment {

    /** Views PDF files that the web view can't show itself. */
    public static final String PDF_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";

    public DWebView webView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public boolean loadFromLink = false;
    private String pdfUrl;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * The Activity Result API needs registration before the fragment is created, hence a field
     * initializer. The result goes to WebRefreshCallback, the same class as the pull-down
     * listener.
     */
    private final ActivityResultLauncher<String> filePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new WebRefreshCallback(this));

    /** The storage permission asked for a page's file field: granted picks an image, refused gives the page none. */
    public static void handlePermissionResult(BaseWebFragment fragment, boolean granted) {
        if (granted) {
            fragment.showChoosePictureDialog();
        } else {
            fragment.onCancelPictureDialog();
        }
    }

    public static void refresh(BaseWebFragment fragment) {
        fragment.webView.reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new WebRefreshCallback(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Registers this fragment without a namespace, so the page can call every
        // @JavascriptInterface method of it and its subclasses.
        webView.addJavascriptObject(this, null);
        webView.setWebViewClient(new CommonWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                BaseWebFragment.this.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The callback must be answered once, by onGetImage or onCancelPictureDialog.
                // Until it is answered, the page's file field won't open again.
                filePathCallback = callback;
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showChoosePictureDialog();
                } else {
                    filePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                // True tells the web view that the fragment will answer the callback, even after a
                // permission request.
                return true;
            }
        });
    }

    public void onPageStarted(WebView view, String url) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    /** Links of HTML content, and links to other hosts, open in the browser; true when the fragment has handled the link. */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ((url.startsWith("http://") || url.startsWith("https://"))
                && (!loadFromLink || !isSameHost(view.getUrl(), url))) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }

    private static boolean isSameHost(String current, String url) {
        // With no current URL (nothing loaded yet), the link counts as another host.
        String host = current == null ? null : Uri.parse(current).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * True from the first showPdfViewer call on.
     */
    public boolean isShowingPDF() {
        return pdfUrl != null;
    }

    /** Shows the PDF file at the URL in a PDF viewer page. */
    public void showPdfViewer(String url) throws UnsupportedEncodingException {
        pdfUrl = url;
        loadFromLink = true;
        // The whole URL is encoded so that its own query doesn't split the viewer's url parameter.
        // For example, a.pdf?x=1&y=2 becomes a.pdf%3Fx%3D1%26y%3D2.
        webView.loadUrl(PDF_VIEWER_URL + URLEncoder.encode(url, "UTF-8"));
    }

    /** The picked image goes to the page's file field. */
    @Override
    public void onGetImage(String file) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[]{Uri.fromFile(new File(file))});
            // Cleared so that a later pick can't answer a field a second time.
            filePathCallback = null;
        }
    }

    @Override
    public void onCancelPictureDialog() {
        if (filePathCallback != null) {
            // Null tells the page that nothing was picked and lets its file field open again.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }
}
