/*
 * A generic supplier: run returns one value of type T.
 */
package com.melbebex.www.jcprintersdk.callback;

public interface GetData<T> {
    T run();
}
