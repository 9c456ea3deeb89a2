/*
 * Builds executors that run submitted tasks one at a time, in submission order, on a single thread
 * with the given name.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {

    /**
     * One worker thread, named name, working a queue of tasks in order.
     */
    public static ThreadPoolExecutor getSingleThreadPool(String name) {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, name);
                    // Daemon, so a queued or running task does not keep the JVM alive on its own.
                    thread.setDaemon(true);
                    return thread;
                });
    }
}
