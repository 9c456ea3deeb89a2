package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * Events of one print job.
 */
public interface PrintCallback {
    /**
     * The printer can take another page: commit the page with this index.
     */
    void onBufferFree(int pageIndex, int bufferSize);

    /**
     * Reports progress only; onBufferFree, not this, asks for the next page.
     */
    void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData);

    void onError(int errorCode, int printState);

    void onCancelJob(boolean isSuccess);
}
