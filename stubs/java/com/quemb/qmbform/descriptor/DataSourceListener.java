// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: receives a picker row's options, a
// list of any element type (callers hand a listener typed for one option class the list of another).
package com.quemb.qmbform.descriptor;

import java.util.List;

public interface DataSourceListener<T> {

    void onDataSourceLoaded(List<?> list);
}
