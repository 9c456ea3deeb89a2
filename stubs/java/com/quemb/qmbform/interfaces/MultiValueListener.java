// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: asked before a row of a multi-value
// section is deleted; it runs deleteRow to go on.
package com.quemb.qmbform.interfaces;

import com.quemb.qmbform.descriptor.RowDescriptor;

public interface MultiValueListener {

    void onDeleteButtonClicked(RowDescriptor row, Runnable deleteRow);
}
