package com.lorrolin.manutdnews2.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs AsyncTask's background work on one worker thread and hands results to the main looper.
 */
public class AsyncWorker {
    private static AsyncWorker instance;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized AsyncWorker getInstance() {
        if (instance == null) instance = new AsyncWorker();
        return instance;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public Handler getHandler() {
        return handler;
    }
}
