// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: told of each row added to a
// multi-value section, so it can set the row up (an image row's picker).
package com.quemb.qmbform.descriptor;

public interface MultiValueDelegate {

    void onAddedRow(RowDescriptor row);
}
