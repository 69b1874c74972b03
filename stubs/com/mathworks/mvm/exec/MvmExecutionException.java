package com.mathworks.mvm.exec;

/**
 * Stand-in for the host's MvmExecutionException: a failure of the host's engine.
 */
public class MvmExecutionException extends Exception {
}
