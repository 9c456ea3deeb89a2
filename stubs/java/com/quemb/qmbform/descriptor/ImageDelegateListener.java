// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: receives the picked image's path.
package com.quemb.qmbform.descriptor;

public interface ImageDelegateListener {

    void onPickImage(String image);
}
