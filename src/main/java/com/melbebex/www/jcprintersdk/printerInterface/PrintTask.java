package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.PageQuantity;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A print job engine for one printer family.
 */
public interface PrintTask {
    void startJob(GlobalCallback callback, InputStream inputStream, OutputStream outputStream);

    void setTotalQuantityOfPrints(int total);

    /**
     * Turns a rendered page (4 bytes per pixel, bytes 1 to 3 RGB) into what the task sends.
     */
    Object generatePageData(int rotate, byte[] data, int width, int height, int topMm, int leftMm,
                            int bottomMm, int rightMm, int labelType);

    void commitData(PageQuantity pageQuantity, String name, String serial);

    PageQuantity getPagePrintTask();

    int getPageIndex();

    void pause(InputStream inputStream, OutputStream outputStream);

    void resume(InputStream inputStream, OutputStream outputStream);

    boolean cancelJob(OutputStream outputStream, InputStream inputStream);

    boolean endJob(OutputStream outputStream, InputStream inputStream);

    int mm2Pix(double mm);
}
