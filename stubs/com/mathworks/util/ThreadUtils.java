package com.mathworks.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the host's ThreadUtils.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * A single-thread executor whose one thread is a daemon of that name.
     */
    public static ExecutorService newSingleDaemonThreadExecutor(final String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
