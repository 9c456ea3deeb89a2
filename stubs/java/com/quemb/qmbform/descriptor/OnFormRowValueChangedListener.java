// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: told when the user changes a row's
// value (null when cleared).
package com.quemb.qmbform.descriptor;

public interface OnFormRowValueChangedListener {

    void onValueChanged(RowDescriptor row, Value oldValue, Value newValue);
}
