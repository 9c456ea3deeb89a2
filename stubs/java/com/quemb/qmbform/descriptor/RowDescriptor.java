// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: one field of a form, of a row type
// that picks its editor, with its value (null when empty).
package com.quemb.qmbform.descriptor;

import java.util.HashMap;

public class RowDescriptor extends FormItemDescriptor {

    public static final String TYPE_SELECTOR_PICKER_DIALOG = "selectorPickerDialog";
    public static final String TYPE_TEXT_INLINE = "textInline";
    public static final String TYPE_TEXT_VIEW_INLINE = "textViewInline";
    public static final String TYPE_NUMBER_INLINE = "numberInline";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_TIME = "time";
    public static final String TYPE_BOOLEAN_SWITCH = "booleanSwitch";
    public static final String TYPE_BOOLEAN_CHECK = "booleanCheck";
    public static final String TYPE_IMAGE = "image";

    private final String rowType;
    private Value<?> value;
    private DataSource<?> dataSource;
    private boolean required;
    private boolean disabled;
    private HashMap<String, Object> cellConfig;
    private ImageDelegate imageDelegate;
    SectionDescriptor section;

    private RowDescriptor(String tag, String rowType, String title, Value<?> value) {
        this.tag = tag;
        this.rowType = rowType;
        this.title = title;
        this.value = value;
    }

    public static RowDescriptor newInstance(String tag, String rowType, String title) {
        return new RowDescriptor(tag, rowType, title, null);
    }

    public static RowDescriptor newInstance(String tag, String rowType, String title, Value<?> value) {
        return new RowDescriptor(tag, rowType, title, value);
    }

    public String getRowType() {
        return rowType;
    }

    public Value<?> getValue() {
        return value;
    }

    public void setValue(Value<?> value) {
        this.value = value;
        changed();
    }

    public DataSource<?> getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource<?> dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        changed();
    }

    public HashMap<String, Object> getCellConfig() {
        return cellConfig;
    }

    public void setCellConfig(HashMap<String, Object> cellConfig) {
        this.cellConfig = cellConfig;
        changed();
    }

    public ImageDelegate getImageDelegate() {
        return imageDelegate;
    }

    public void setImageDelegate(ImageDelegate imageDelegate) {
        this.imageDelegate = imageDelegate;
    }

    public SectionDescriptor getSectionDescriptor() {
        return section;
    }

    /** True when the row holds nothing: no value, or empty text. */
    public boolean isEmpty() {
        return value == null || value.getValue() == null || "".equals(value.getValue());
    }

    @Override
    protected void changed() {
        if (section != null && section.form != null) {
            section.form.rowChanged(this, section);
        }
    }
}
