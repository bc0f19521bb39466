package com.lanvatia.utils;

import android.os.AsyncTask;

public class MyAsync {

    /**
     * Starts the task on the thread pool, so several tasks of a screen run at the same time
     * instead of waiting in one queue.
     */
    public static void callAsync(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
