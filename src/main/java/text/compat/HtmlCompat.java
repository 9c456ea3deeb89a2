/*
 * Wraps Html.fromHtml with flags 0, the legacy mode, and no image getter, plus a LocaleList
 * equality test that gives false for a null o.
 */
package text.compat;

import android.os.LocaleList;
import android.text.Html;
import android.text.Spanned;

/**
 * Wrappers for Html and LocaleList calls.
 */

public abstract class HtmlCompat {
    public static Spanned fromHtmlText(final String text, final Html.TagHandler tagHandler) {
        return android.text.Html.fromHtml(text, 0, null, tagHandler);
    }

    public static boolean matchesLocaleList(Object o, LocaleList localeList) {
        return localeList.equals(o);
    }
}
