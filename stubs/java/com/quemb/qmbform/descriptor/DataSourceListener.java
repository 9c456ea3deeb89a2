// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: receives a picker row's options.
package com.quemb.qmbform.descriptor;

import java.util.List;

public interface DataSourceListener<T> {

    void onDataSourceLoaded(List<T> list);
}
