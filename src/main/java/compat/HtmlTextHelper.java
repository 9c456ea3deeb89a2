package compat;

import android.text.Html;
import android.text.Spanned;

import text.compat.HtmlCompat;

/**
 * Turns question HTML into styled text; text.compat.HtmlCompat does the work.
 */
public final class HtmlTextHelper {

    private HtmlTextHelper() {
    }

    /**
     * Passes text and tagHandler unchanged to HtmlCompat and returns its result as is.
     */
    public static Spanned fromHtmlText(String text, Html.TagHandler tagHandler) {
        return HtmlCompat.fromHtmlText(text, tagHandler);
    }
}
