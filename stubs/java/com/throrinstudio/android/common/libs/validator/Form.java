// Stand-in for the Android validator library's Form (com.throrinstudio.android.common.libs.validator),
// which no registry here serves: the validations of one form, which its owner runs in turn.
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {

    private final List<AbstractValidate> validates = new ArrayList<>();

    public List<AbstractValidate> getValidates() {
        return validates;
    }
}
