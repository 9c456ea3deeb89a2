// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: the result of checking a form.
package com.quemb.qmbform.descriptor;

import java.util.List;

public class FormValidation {

    private final List<RowValidationError> errors;

    public FormValidation(List<RowValidationError> errors) {
        this.errors = errors;
    }

    public List<RowValidationError> getRowValidationErrors() {
        return errors;
    }
}
