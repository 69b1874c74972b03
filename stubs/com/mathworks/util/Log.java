package com.mathworks.util;

/**
 * Stand-in for the host's Log: prints what is logged on standard error.
 */
public final class Log {

    private Log() {
    }

    public static void logException(final Throwable throwable) {
        throwable.printStackTrace();
    }
}
