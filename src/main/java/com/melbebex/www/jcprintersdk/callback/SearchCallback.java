/*
 * Scan listener that is generic over the type of printer found.
 */
package com.melbebex.www.jcprintersdk.callback;

public interface SearchCallback<T> {
    void onScan(T printer);

    void onFinish();
}
