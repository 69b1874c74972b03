/*
 * Holds one shared executor, made by ThreadUtils under a fixed name, for all work the ZIP add-on
 * manager and its tasks submit; submit hands each task to it and returns the Future.
 */
package com.mathworks.addons_zip;

import com.mathworks.util.ThreadUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Singleton executor service for ZIP add-ons.
 */
public enum ZipExecutorService {

    INSTANCE; // public instance.

    private final ExecutorService executorService;

    ZipExecutorService () {
        final String kNameOfSerialExecutorService = "ZIPs in Add-Ons";
        executorService = ThreadUtils.newSingleDaemonThreadExecutor(kNameOfSerialExecutorService);
    }

    public <T> Future<T> submit (Callable<T> task) {
        return executorService.submit(task);
    }
}
