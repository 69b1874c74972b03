package com.mathworks.addons_common;

/**
 * Stand-in for the host's UpdateMetadata: the description of an available update.
 */
public interface UpdateMetadata {
}
