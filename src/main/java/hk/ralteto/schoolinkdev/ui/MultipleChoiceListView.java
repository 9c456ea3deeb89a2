/*
 * Shows a question's options as check-box rows and turns each tap into one joined answer string.
 * reset() loads the options from the question given to setQuestion and clears all ticks. Every
 * notifyDataSetChanged, whether from reset or setEnabled, runs the observer, which removes all
 * rows and rebuilds them from the adapter without reusing views. Ticks live only in checkedStates,
 * so a rebuild restores them. setQuestion and setEnablePayment change nothing on screen until the
 * next rebuild.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import hk.ralteto.schoolinkdev.models.message.MessageQuestions;

import java.util.ArrayList;

/**
 * The check boxes of a multiple-choice question, one per option in items, laid out in a column
 * (it sits in a list row, so it does not scroll itself). checkedStates holds each option's tick by
 * position; the rows are rebuilt whenever adapter is notified. A tap reports the ticked options,
 * joined with "--;;--" in option order, to the listener; with payment enabled, priced options show
 * their fee.
 */
public class MultipleChoiceListView extends LinearLayout {

    /**
     * Ticking A and C of the options A, B and C gives the answer "A--;;--C".
     */
    public static final String SEPARATOR = "--;;--";

    /** Receives the question's new answer after each tap; QuestionAdapter's updateAnswer. */
    public interface MultipleChoiceListener {
        void updateAnswer(MessageQuestions question, String value);
    }

    /**
     * Keyed by option position, so it matches items only while the option order stays the same;
     * reset clears both together.
     */
    public final SparseBooleanArray checkedStates = new SparseBooleanArray();
    public final ArrayList<String> items = new ArrayList<>();
    public final BaseAdapter adapter = new ChoiceAdapter();

    private MessageQuestions question;
    private boolean enablePayment;
    private MultipleChoiceListener listener;

    public MultipleChoiceListView(Context context) {
        this(context, null);
    }

    public MultipleChoiceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Rebuilds from scratch each time: convertView is always passed as null, so every notify
        // creates new rows and check boxes.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    addView(adapter.getView(i, null, MultipleChoiceListView.this));
                }
            }
        });
    }

    public void setQuestion(MessageQuestions question) {
        this.question = question;
    }

    public void setEnablePayment(boolean enablePayment) {
        this.enablePayment = enablePayment;
    }

    public void setMultipleChoiceListener(MultipleChoiceListener listener) {
        this.listener = listener;
    }

    /** Shows the question's options with nothing ticked. */
    public void reset() {
        items.clear();
        checkedStates.clear();
        if (question != null) {
            for (String option : question.getQuestionData()) {
                items.add(option);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The rebuild is what makes each check box take the new enabled state, since a row copies
        // that state only when it is created.
        adapter.notifyDataSetChanged();
    }

    /**
     * Records the tap, then rescans every position, so the answer lists ticks in option order, not
     * tap order. Positions never tapped read as false. With nothing ticked, the listener gets an
     * empty string.
     */
    private void onChoiceClicked(int position, boolean checked) {
        checkedStates.put(position, checked);
        ArrayList<String> ticked = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (checkedStates.get(i)) {
                ticked.add(items.get(i));
            }
        }
        if (listener != null) {
            listener.updateAnswer(question, TextUtils.join(SEPARATOR, ticked));
        }
    }

    private class ChoiceAdapter extends BaseAdapter {

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(getContext());
            final CheckBox checkBox = new CheckBox(getContext());
            String option = items.get(position);
            checkBox.setText(option);
            checkBox.setChecked(checkedStates.get(position));
            checkBox.setEnabled(MultipleChoiceListView.this.isEnabled());
            checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onChoiceClicked(position, checkBox.isChecked());
                }
            });
            row.addView(checkBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // The fee badge wraps the check box in a frame inside the row. Its indent is the check
            // box's compound left padding, so the fee lines up under the option text. A zero or
            // negative amount leaves the badge hidden.
            if (enablePayment && question != null && question.hasPaymentItem(option)) {
                float amount = question.getPaymentAmount(option);
                BadgeView fee = BadgeView.attach(getContext(), checkBox, checkBox.getCompoundPaddingLeft());
                fee.setPaymentAmount(amount);
                if (amount > 0) {
                    fee.show();
                }
            }
            return row;
        }
    }
}
