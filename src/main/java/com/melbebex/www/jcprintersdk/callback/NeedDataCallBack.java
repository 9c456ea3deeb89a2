package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.PageQuantity;

import java.util.ArrayList;

/**
 * How a streaming print task asks its controller for pages.
 */
public interface NeedDataCallBack {
    /**
     * The job has started on the printer and waits for the app's pages.
     */
    void needAppData();

    /**
     * The printer has room for the next page.
     */
    void need();

    /**
     * The job failed; these pages were not printed.
     */
    void onError(ArrayList<PageQuantity> unprinted);
}
