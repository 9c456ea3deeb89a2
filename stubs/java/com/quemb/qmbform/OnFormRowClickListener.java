// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: told when a row is tapped.
package com.quemb.qmbform;

import com.quemb.qmbform.descriptor.FormItemDescriptor;

public interface OnFormRowClickListener {

    void onFormRowClick(FormItemDescriptor item);
}
