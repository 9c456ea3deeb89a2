// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: picks an image for an image row and
// hands its path to the listener.
package com.quemb.qmbform.descriptor;

public interface ImageDelegate {

    void pickImage(ImageDelegateListener listener);
}
