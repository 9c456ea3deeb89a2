// Stand-in for the Android validator library's AbstractValidate
// (com.throrinstudio.android.common.libs.validator), which no registry here serves: one check of
// a form's field.
package com.throrinstudio.android.common.libs.validator;

public abstract class AbstractValidate {

    public abstract boolean isValid();
}
