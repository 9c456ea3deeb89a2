// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: a form, its sections in order, the
// cell config its rows share, its values and its check of required rows.
package com.quemb.qmbform.descriptor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormDescriptor {

    private final List<SectionDescriptor> sections = new ArrayList<>();
    private HashMap<String, Object> cellConfig = new HashMap<>();
    private OnFormRowChangeListener listener;

    public static FormDescriptor newInstance() {
        return new FormDescriptor();
    }

    public HashMap<String, Object> getCellConfig() {
        return cellConfig;
    }

    public void setCellConfig(HashMap<String, Object> cellConfig) {
        this.cellConfig = cellConfig;
    }

    public void addSection(SectionDescriptor section) {
        section.form = this;
        sections.add(section);
        rowChanged(null, section);
    }

    public void removeSection(SectionDescriptor section) {
        if (sections.remove(section)) {
            section.form = null;
            rowChanged(null, section);
        }
    }

    public List<SectionDescriptor> getSections() {
        return sections;
    }

    /**
     * Each row's value object by its tag (null when empty); a multi-value section gives the list of
     * its rows' values under its own tag instead.
     */
    public HashMap<String, Object> getFormValues() {
        HashMap<String, Object> values = new HashMap<>();
        for (SectionDescriptor section : sections) {
            List<Object> list = new ArrayList<>();
            for (RowDescriptor row : section.getRows()) {
                Object value = row.getValue() == null ? null : row.getValue().getValue();
                if (!section.isMultivalueSection()) {
                    values.put(row.getTag(), value);
                } else if (value != null) {
                    list.add(value);
                }
            }
            if (section.isMultivalueSection()) {
                values.put(section.getTag(), list);
            }
        }
        return values;
    }

    /** One error for each required row that is empty, in form order. */
    public FormValidation getFormValidation(Context context) {
        List<RowValidationError> errors = new ArrayList<>();
        for (SectionDescriptor section : sections) {
            for (RowDescriptor row : section.getRows()) {
                if (row.isRequired() && row.isEmpty()) {
                    errors.add(new RowValidationError(row));
                }
            }
        }
        return new FormValidation(errors);
    }

    /**
     * The shown form's manager, told of every change; onRowChanged gets a null row when a section
     * itself changed (added, removed or retitled).
     */
    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        this.listener = listener;
    }

    void rowAdded(RowDescriptor row, SectionDescriptor section) {
        if (listener != null) {
            listener.onRowAdded(row, section);
        }
    }

    void rowRemoved(RowDescriptor row, SectionDescriptor section) {
        if (listener != null) {
            listener.onRowRemoved(row, section);
        }
    }

    void rowChanged(RowDescriptor row, SectionDescriptor section) {
        if (listener != null) {
            listener.onRowChanged(row, section);
        }
    }
}
