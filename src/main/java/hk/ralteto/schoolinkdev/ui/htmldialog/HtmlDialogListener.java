/*
 * Two abstract callbacks that the confirm and cancel buttons of HtmlDialogFragment invoke.
 */
package hk.ralteto.schoolinkdev.ui.htmldialog;

public abstract class HtmlDialogListener {
    public abstract void onConfirm();
    public abstract void onCancel();
}
