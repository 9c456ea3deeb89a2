/*
 * Holds dialog settings as public mutable fields: the HTML, cancelability, and each button's label
 * and visibility. The nested Builder holds only html.
 */
package hk.ralteto.schoolinkdev.ui.htmldialog;

public class HtmlDialog {
    public String html;
    public boolean cancelable;
    public String negativeButtonText;
    public boolean showNegativeButton;
    public String positiveButtonText;
    public boolean showPositiveButton;

    public static class Builder {
        public String html;
    }
}
