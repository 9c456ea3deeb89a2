// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: where a picker row gets its
// options, handed to the listener when they are ready.
package com.quemb.qmbform.descriptor;

public interface DataSource<T> {

    void loadData(DataSourceListener<T> listener);
}
