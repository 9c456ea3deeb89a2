// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: a titled group of rows. A
// multi-value section lets the user add rows like its first one and delete rows; its delegate
// sets up each row added to it.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SectionDescriptor extends FormItemDescriptor {

    private final List<RowDescriptor> rows = new ArrayList<>();
    private boolean multivalueSection;
    private boolean canAddValue = true;
    private String footerTitle;
    private MultiValueDelegate multiValueDelegate;
    FormDescriptor form;

    private SectionDescriptor(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    public static SectionDescriptor newInstance(String tag, String title) {
        return new SectionDescriptor(tag, title);
    }

    public void addRow(RowDescriptor row) {
        addRow(row, rows.size());
    }

    public void addRow(RowDescriptor row, HashMap<String, Object> cellConfig) {
        row.setCellConfig(cellConfig);
        addRow(row);
    }

    public void addRow(RowDescriptor row, int index) {
        row.section = this;
        rows.add(Math.min(index, rows.size()), row);
        if (multivalueSection && multiValueDelegate != null) {
            multiValueDelegate.onAddedRow(row);
        }
        if (form != null) {
            form.rowAdded(row, this);
        }
    }

    public void removeRow(RowDescriptor row) {
        if (rows.remove(row)) {
            row.section = null;
            if (form != null) {
                form.rowRemoved(row, this);
            }
        }
    }

    public List<RowDescriptor> getRows() {
        return rows;
    }

    public boolean isMultivalueSection() {
        return multivalueSection;
    }

    public void setMultivalueSection(boolean multivalueSection) {
        this.multivalueSection = multivalueSection;
    }

    public boolean canAddValue() {
        return canAddValue;
    }

    public void setCanAddValue(boolean canAddValue) {
        this.canAddValue = canAddValue;
    }

    public String getFooterTitle() {
        return footerTitle;
    }

    public void setFooterTitle(String footerTitle) {
        this.footerTitle = footerTitle;
        changed();
    }

    public void setmMultiValueDelegate(MultiValueDelegate multiValueDelegate) {
        this.multiValueDelegate = multiValueDelegate;
    }

    @Override
    protected void changed() {
        if (form != null) {
            form.rowChanged(null, this);
        }
    }
}
