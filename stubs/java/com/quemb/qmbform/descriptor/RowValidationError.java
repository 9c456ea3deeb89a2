// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: a required row left empty.
package com.quemb.qmbform.descriptor;

public class RowValidationError {

    private final RowDescriptor row;

    public RowValidationError(RowDescriptor row) {
        this.row = row;
    }

    public RowDescriptor getRowDescriptor() {
        return row;
    }
}
