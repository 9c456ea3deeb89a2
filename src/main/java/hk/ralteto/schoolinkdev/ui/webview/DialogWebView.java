/*
 * A WebView that tells an optional listener each time a scroll leaves the view within 10 pixels of
 * the bottom of its scaled content, so the listener can be called on many scroll events in a row.
 */
package hk.ralteto.schoolinkdev.ui.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class DialogWebView extends WebView {

    public DialogWebViewListener listener;

    public DialogWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public final void onScrollChanged(int x, int y, int oldX, int oldY) {
        // getContentHeight is in CSS pixels, so it is scaled by the zoom; e.g. content 1000 at
        // scale 1.5 gives 1500, and a 600-pixel-tall view triggers once y reaches 890.
        int height = (int)Math.floor(this.getContentHeight() * this.getScale());
        int mceWebViewHeight = this.getHeight();

        //check if bottom was reached.
        if (y >= (height - mceWebViewHeight - 10)) {
            if (listener != null) listener.onReachedBottom();
        }
    }

    public void setListener(DialogWebViewListener listener) {
        this.listener = listener;
    }

    public interface DialogWebViewListener {
        void onReachedBottom();
    }
}
