package hk.ralteto.schoolinkdev.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import hk.ralteto.schoolinkdev.models.message.MessageQuestions;

import java.util.Locale;

/**
 * One line per reply value of a question in the reply summary. With payment on, a value that the
 * question charges for shows its amount, e.g. "Pay ($50.00)".
 */
public class ReplySummaryItemAdapter extends BaseAdapter {
    public final FragmentActivity activity;
    public final MessageQuestions question;
    public final String[] values;
    public final boolean paymentEnabled;

    public ReplySummaryItemAdapter(FragmentActivity activity, MessageQuestions question, String[] values, boolean paymentEnabled) {
        this.activity = activity;
        this.question = question;
        this.values = values;
        this.paymentEnabled = paymentEnabled;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public Object getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform's one-line row, with its text in android.R.id.text1.
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        String value = values[position];
        // Only a charged value gets an amount, and only with payment on. Other values show as they
        // are.
        if (paymentEnabled && question.hasPaymentItem(value)) {
            // Locale.US keeps a point as the decimal sign in any device language: 50 gives "
            // ($50.00)", 12.5 gives " ($12.50)".
            value += String.format(Locale.US, " ($%.2f)", question.getPaymentAmount(value));
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(value);
        return convertView;
    }
}
