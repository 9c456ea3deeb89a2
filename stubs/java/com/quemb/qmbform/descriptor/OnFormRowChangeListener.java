// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: told when a row joins or leaves a
// section of the shown form, or its value, title or state changes.
package com.quemb.qmbform.descriptor;

public interface OnFormRowChangeListener {

    void onRowAdded(RowDescriptor row, SectionDescriptor section);

    void onRowChanged(RowDescriptor row, SectionDescriptor section);

    void onRowRemoved(RowDescriptor row, SectionDescriptor section);
}
