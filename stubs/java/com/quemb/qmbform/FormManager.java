// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: shows a FormDescriptor
// in a ListView, a header per titled section, a row per RowDescriptor with an editor for its row
// type, a footer and, in a multi-value section, an "add" item and a delete button per row. Edits
// by the user set the row's value and reach the value-changed listener; the list follows every
// change of the form.
package com.quemb.qmbform;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quemb.qmbform.descriptor.CellDescriptor;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FormManager {

    private Context context;
    private FormDescriptor form;
    private final FormAdapter adapter = new FormAdapter();
    private final Map<RowDescriptor, RowHolder> rowViews = new IdentityHashMap<>();
    private final Map<SectionDescriptor, RowDescriptor> templates = new IdentityHashMap<>();
    private OnFormRowClickListener clickListener;
    private OnFormRowChangeListener changeListener;
    private OnFormRowValueChangedListener valueListener;
    /** Set while a typed edit stores its value, so the list is not rebuilt under the keyboard. */
    private boolean typing;
    private boolean binding;
    private int addedRows;

    public void setup(FormDescriptor form, ListView listView, Context context) {
        setup(form, listView, context, true);
    }

    /** showDividers false draws the rows without lines between them. */
    public void setup(FormDescriptor form, ListView listView, Context context, boolean showDividers) {
        this.form = form;
        this.context = context;
        form.setOnFormRowChangeListener(new OnFormRowChangeListener() {
            public void onRowAdded(RowDescriptor row, SectionDescriptor section) {
                adapter.refresh();
                if (changeListener != null) {
                    changeListener.onRowAdded(row, section);
                }
            }

            public void onRowChanged(RowDescriptor row, SectionDescriptor section) {
                if (!typing) {
                    adapter.refresh();
                }
                if (row != null && changeListener != null) {
                    changeListener.onRowChanged(row, section);
                }
            }

            public void onRowRemoved(RowDescriptor row, SectionDescriptor section) {
                rowViews.remove(row);
                adapter.refresh();
                if (changeListener != null) {
                    changeListener.onRowRemoved(row, section);
                }
            }
        });
        listView.setItemsCanFocus(true);
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (!showDividers) {
            listView.setDivider(null);
        }
        adapter.refresh();
        listView.setAdapter(adapter);
    }

    public void setOnFormRowClickListener(OnFormRowClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnFormRowValueChangedListener(OnFormRowValueChangedListener listener) {
        this.valueListener = listener;
    }

    /** A value the user gave: stored in the row, then reported with the one it replaced. */
    private void userValue(RowDescriptor row, Value<?> value) {
        Value<?> old = row.getValue();
        row.setValue(value);
        if (valueListener != null) {
            valueListener.onValueChanged(row, old, value);
        }
    }

    private Object config(RowDescriptor row, String key) {
        Map<String, Object> own = row.getCellConfig();
        if (own != null && own.containsKey(key)) {
            return own.get(key);
        }
        return form.getCellConfig() == null ? null : form.getCellConfig().get(key);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private void onRowClicked(final RowHolder holder) {
        final RowDescriptor row = holder.row;
        if (!row.getDisabled()) {
            String type = row.getRowType();
            if (RowDescriptor.TYPE_SELECTOR_PICKER_DIALOG.equals(type) && row.getDataSource() != null) {
                pickOption(row);
            } else if (RowDescriptor.TYPE_DATE.equals(type)) {
                pickDate(row);
            } else if (RowDescriptor.TYPE_TIME.equals(type)) {
                pickTime(row);
            } else if (holder.toggle != null) {
                holder.toggle.toggle();
                userValue(row, new Value<>(holder.toggle.isChecked()));
            } else if (RowDescriptor.TYPE_IMAGE.equals(type) && row.getImageDelegate() != null) {
                row.getImageDelegate().pickImage(new ImageDelegateListener() {
                    public void onPickImage(String image) {
                        userValue(row, new Value<>(image));
                    }
                });
            } else if (holder.editText != null) {
                holder.editText.requestFocus();
            }
        }
        if (clickListener != null) {
            clickListener.onFormRowClick(row);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void pickOption(final RowDescriptor row) {
        ((DataSource) row.getDataSource()).loadData(new DataSourceListener() {
            public void onDataSourceLoaded(final List list) {
                String[] labels = new String[list.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = String.valueOf(list.get(i));
                }
                new AlertDialog.Builder(context).setTitle(row.getTitle())
                        .setItems(labels, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                userValue(row, new Value<>(list.get(which)));
                            }
                        }).show();
            }
        });
    }

    private Calendar valueCalendar(RowDescriptor row) {
        Calendar calendar = Calendar.getInstance();
        if (!row.isEmpty() && row.getValue().getValue() instanceof Date) {
            calendar.setTime((Date) row.getValue().getValue());
        }
        return calendar;
    }

    private void pickDate(final RowDescriptor row) {
        final Calendar calendar = valueCalendar(row);
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(year, month, day);
                userValue(row, new Value<>(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Object min = config(row, CellDescriptor.FORM_DATE_PICKER_MIN_DATE);
        Object max = config(row, CellDescriptor.FORM_DATE_PICKER_MAX_DATE);
        if (min instanceof Date) {
            dialog.getDatePicker().setMinDate(((Date) min).getTime());
        }
        if (max instanceof Date) {
            dialog.getDatePicker().setMaxDate(((Date) max).getTime());
        }
        dialog.show();
    }

    private void pickTime(final RowDescriptor row) {
        final Calendar calendar = valueCalendar(row);
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minute) {
                Object hourStep = config(row, CellDescriptor.FORM_TIME_PICKER_HOUR_INTERVAL);
                Object minuteStep = config(row, CellDescriptor.FORM_TIME_PICKER_MINUTE_INTERVAL);
                if (hourStep instanceof Integer && (Integer) hourStep > 0) {
                    hour -= hour % (Integer) hourStep;
                }
                if (minuteStep instanceof Integer && (Integer) minuteStep > 0) {
                    minute -= minute % (Integer) minuteStep;
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                userValue(row, new Value<>(calendar.getTime()));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /** Adds a row like the section's first one, with a new tag. */
    private void addRow(SectionDescriptor section) {
        RowDescriptor template = templates.get(section);
        String tag;
        do {
            tag = section.getTag() + "_" + (++addedRows);
        } while (hasTag(section, tag));
        section.addRow(RowDescriptor.newInstance(tag, template.getRowType(), template.getTitle()));
    }

    private static boolean hasTag(SectionDescriptor section, String tag) {
        for (RowDescriptor row : section.getRows()) {
            if (tag.equals(row.getTag())) {
                return true;
            }
        }
        return false;
    }

    private void deleteRow(final RowDescriptor row) {
        final SectionDescriptor section = row.getSectionDescriptor();
        Runnable delete = new Runnable() {
            public void run() {
                section.removeRow(row);
            }
        };
        Object listener = config(row, CellDescriptor.FORM_MULTI_VALUE_LISTENER);
        if (listener instanceof MultiValueListener) {
            ((MultiValueListener) listener).onDeleteButtonClicked(row, delete);
        } else {
            delete.run();
        }
    }

    private RowHolder createRow(final RowDescriptor row) {
        final RowHolder holder = new RowHolder();
        holder.row = row;
        String type = row.getRowType();
        boolean tall = RowDescriptor.TYPE_TEXT_VIEW_INLINE.equals(type);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(tall ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setMinimumHeight(dp(48));
        layout.setPadding(dp(16), dp(8), dp(16), dp(8));
        holder.view = layout;

        holder.title = new TextView(context);
        layout.addView(holder.title, new LinearLayout.LayoutParams(tall ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        View editor;
        if (RowDescriptor.TYPE_TEXT_INLINE.equals(type) || tall || RowDescriptor.TYPE_NUMBER_INLINE.equals(type)) {
            final boolean number = RowDescriptor.TYPE_NUMBER_INLINE.equals(type);
            holder.editText = new EditText(context);
            holder.editText.setInputType(number ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    : tall ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT);
            holder.editText.setMinWidth(dp(120));
            holder.editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    if (binding) {
                        return;
                    }
                    Value<?> value = null;
                    if (s.length() > 0) {
                        if (!number) {
                            value = new Value<>(s.toString());
                        } else {
                            try {
                                value = new Value<>(Float.parseFloat(s.toString()));
                            } catch (NumberFormatException e) {
                                value = null;
                            }
                        }
                    }
                    typing = true;
                    try {
                        userValue(row, value);
                    } finally {
                        typing = false;
                    }
                }
            });
            editor = holder.editText;
        } else if (RowDescriptor.TYPE_BOOLEAN_SWITCH.equals(type) || RowDescriptor.TYPE_BOOLEAN_CHECK.equals(type)) {
            holder.toggle = RowDescriptor.TYPE_BOOLEAN_SWITCH.equals(type) ? new Switch(context) : new CheckBox(context);
            holder.toggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (row.getDisabled()) {
                        holder.toggle.setChecked(!holder.toggle.isChecked());
                        return;
                    }
                    userValue(row, new Value<>(holder.toggle.isChecked()));
                    if (clickListener != null) {
                        clickListener.onFormRowClick(row);
                    }
                }
            });
            editor = holder.toggle;
        } else if (RowDescriptor.TYPE_IMAGE.equals(type)) {
            holder.image = new ImageView(context);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(56)));
            editor = holder.image;
        } else {
            holder.valueText = new TextView(context);
            holder.valueText.setGravity(Gravity.END);
            holder.valueText.setTextColor(Color.DKGRAY);
            editor = holder.valueText;
        }
        if (editor.getLayoutParams() == null) {
            editor.setLayoutParams(new LinearLayout.LayoutParams(tall ? ViewGroup.LayoutParams.MATCH_PARENT
                    : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(editor);

        if (row.getSectionDescriptor() != null && row.getSectionDescriptor().isMultivalueSection()) {
            TextView delete = new TextView(context);
            delete.setText("\u2715");
            delete.setTextColor(Color.rgb(198, 40, 40));
            delete.setPadding(dp(12), dp(8), 0, dp(8));
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteRow(row);
                }
            });
            layout.addView(delete);
        }
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRowClicked(holder);
            }
        });
        return holder;
    }

    private void bindRow(RowHolder holder) {
        RowDescriptor row = holder.row;
        boolean enabled = !row.getDisabled();
        Object labelColor = config(row, enabled ? CellDescriptor.FORM_COLOR_LABEL : CellDescriptor.FORM_COLOR_LABEL_DISABLED);
        holder.title.setText(row.getTitle());
        holder.title.setTextColor(labelColor instanceof Integer ? (Integer) labelColor : enabled ? Color.BLACK : Color.GRAY);
        Object background = config(row, CellDescriptor.BACKGROUND_COLOR);
        holder.view.setBackgroundColor(background instanceof Integer ? (Integer) background : Color.TRANSPARENT);

        Object value = row.isEmpty() ? null : row.getValue().getValue();
        binding = true;
        if (holder.editText != null) {
            holder.editText.setEnabled(enabled);
            if (!shows(holder.editText.getText().toString(), value)) {
                holder.editText.setText(value == null ? "" : value instanceof Float && (Float) value % 1 == 0
                        ? String.valueOf(((Float) value).intValue()) : String.valueOf(value));
            }
        } else if (holder.toggle != null) {
            holder.toggle.setEnabled(enabled);
            holder.toggle.setChecked(Boolean.TRUE.equals(value));
        } else if (holder.image != null) {
            ImageLoader.getInstance().cancelDisplayTask(holder.image);
            holder.image.setImageBitmap(null);
            if (value instanceof String && ((String) value).matches("https?://.*")) {
                ImageLoader.getInstance().displayImage((String) value, holder.image);
            } else if (value instanceof String) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                holder.image.setImageBitmap(BitmapFactory.decodeFile((String) value, options));
            }
        } else if (value instanceof Date) {
            holder.valueText.setText(RowDescriptor.TYPE_TIME.equals(row.getRowType())
                    ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format((Date) value)
                    : DateFormat.getDateInstance(DateFormat.MEDIUM).format((Date) value));
        } else {
            holder.valueText.setText(value == null ? "" : String.valueOf(value));
        }
        binding = false;
    }

    /** Whether the text already stands for the value, so binding leaves the user's typing alone. */
    private static boolean shows(String text, Object value) {
        if (value instanceof Float) {
            try {
                return Float.parseFloat(text) == (Float) value;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return text.equals(value == null ? "" : value.toString());
    }

    private static class RowHolder {
        RowDescriptor row;
        View view;
        TextView title;
        TextView valueText;
        EditText editText;
        CompoundButton toggle;
        ImageView image;
    }

    /** The list's items: a section (its header), a row, a section's footer or its "add" item. */
    private class FormAdapter extends BaseAdapter {
        private static final int HEADER = 0;
        private static final int ROW = 1;
        private static final int FOOTER = 2;
        private static final int ADD = 3;

        private final List<Object> items = new ArrayList<>();
        private final List<Integer> kinds = new ArrayList<>();

        void refresh() {
            items.clear();
            kinds.clear();
            for (SectionDescriptor section : form.getSections()) {
                if (section.getTitle() != null && section.getTitle().length() > 0) {
                    add(HEADER, section);
                }
                for (RowDescriptor row : section.getRows()) {
                    add(ROW, row);
                }
                if (section.isMultivalueSection()) {
                    if (!templates.containsKey(section) && !section.getRows().isEmpty()) {
                        templates.put(section, section.getRows().get(0));
                    }
                    if (section.canAddValue() && templates.containsKey(section)) {
                        add(ADD, section);
                    }
                }
                if (section.getFooterTitle() != null && section.getFooterTitle().length() > 0) {
                    add(FOOTER, section);
                }
            }
            notifyDataSetChanged();
        }

        private void add(int kind, Object item) {
            kinds.add(kind);
            items.add(item);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Row views keep their editors' state, so the list never recycles them.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public boolean isEnabled(int position) {
            return kinds.get(position) == ROW;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int kind = kinds.get(position);
            if (kind == ROW) {
                RowDescriptor row = (RowDescriptor) items.get(position);
                RowHolder holder = rowViews.get(row);
                if (holder == null) {
                    holder = createRow(row);
                    rowViews.put(row, holder);
                }
                bindRow(holder);
                return holder.view;
            }
            final SectionDescriptor section = (SectionDescriptor) items.get(position);
            TextView text = new TextView(context);
            text.setPadding(dp(16), dp(12), dp(16), dp(6));
            if (kind == HEADER) {
                text.setText(section.getTitle());
                text.setTypeface(Typeface.DEFAULT_BOLD);
                text.setTextColor(Color.DKGRAY);
                text.setBackgroundColor(Color.rgb(238, 238, 238));
            } else if (kind == FOOTER) {
                text.setText(section.getFooterTitle());
                text.setTextColor(Color.GRAY);
            } else {
                text.setText("+ " + templates.get(section).getTitle());
                text.setTextColor(Color.rgb(21, 101, 192));
                text.setMinHeight(dp(48));
                text.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        addRow(section);
                    }
                });
            }
            return text;
        }
    }
}
