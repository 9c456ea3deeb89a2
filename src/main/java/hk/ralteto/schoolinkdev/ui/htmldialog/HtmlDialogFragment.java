/*
 * Shows an HTML string in an AlertDialog built from a custom layout, with an optional cancel
 * button and an optional confirm button. onCreate copies the settings out of the arguments bundle.
 * onCreateDialog inflates the layout, wires the buttons and builds the dialog. onActivityCreated,
 * which the lifecycle runs later, hides the progress bar and loads the HTML. The button row
 * appears only once the web view reports reaching the bottom. Each button click reports to the
 * static listener and then dismisses the dialog.
 */
package hk.ralteto.schoolinkdev.ui.htmldialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.ui.webview.DialogWebView;

public class HtmlDialogFragment extends DialogFragment {

    /**
     * Because this is static, one listener is shared by every instance; when it is null, the
     * buttons only dismiss the dialog.
     */
    public static HtmlDialogListener listener;

    public String html;
    public String title;
    public boolean showNegativeButton;
    public String negativeButtonText;
    public boolean showPositiveButton;
    public String positiveButtonText;
    public boolean cancelable;

    public LinearLayout buttonRow;
    public DialogWebView webView;
    public ProgressBar progressBar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set before the fragment is created, because a null bundle throws here.
        // A missing key gives a null string or a false flag, which leaves both buttons unwired and
        // the dialog not cancelable.
        html = args.getString("keyHtmlResId");
        title = args.getString("keyTitle");
        showNegativeButton = args.getBoolean("keyShowNegativeButton");
        negativeButtonText = args.getString("keyNegativeButtonText");
        showPositiveButton = args.getBoolean("keyShowPositiveButton");
        positiveButtonText = args.getString("keyPositiveButtonText");
        cancelable = args.getBoolean("keyCancelable");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(cancelable);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_html_dialog, null);
        buttonRow = (LinearLayout)view.findViewById(R.id.buttonRow);
        webView = (DialogWebView)view.findViewById(R.id.webView);
        // Buttons are revealed once the web view signals the user has read the content
        webView.setListener(new DialogWebView.DialogWebViewListener() {
            @Override
            public void onReachedBottom() {
                buttonRow.setVisibility(View.VISIBLE);
            }
        });
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) builder.setTitle(title);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        // The button is wired only when its flag is set and its label is non-null. Otherwise it
        // keeps its layout defaults and gets no click handler.
        if (showNegativeButton && negativeButtonText != null) {
            Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
            cancelButton.setText(negativeButtonText);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is notified first, and then the dialog is dismissed.
                    if (listener != null) listener.onCancel();
                    dialog.dismiss();
                }
            });
        }
        if (showPositiveButton && positiveButtonText != null) {
            Button confirmButton = (Button)view.findViewById(R.id.confirmButton);
            confirmButton.setText(positiveButtonText);
            // Only the confirm button takes its colours from UIHelpers; the cancel button keeps
            // its layout styling.
            confirmButton.setBackgroundColor(UIHelpers.getButtonColor(getActivity()));
            confirmButton.setTextColor(UIHelpers.getButtonTextColor(getActivity()));
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onConfirm();
                    dialog.dismiss();
                }
            });
        }

        return dialog;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // progressBar and webView are assigned in onCreateDialog, which runs before this method,
        // so they are set by the time they are used here.
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
