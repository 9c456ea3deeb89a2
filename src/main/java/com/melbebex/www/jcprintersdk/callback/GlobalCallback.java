package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.bean.OnBaseData;

/**
 * Every event of the SDK, from the printer and the print tasks, passes through here.
 */
public interface GlobalCallback {
    /**
     * Also called from the Printer status and page threads, not only the caller's.
     */
    void sdkCallback(OnBaseData data);
}
