package com.mathworks.addons_common;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's AddonCustomMetadata: a value an add-on type attaches to an installed
 * add-on under a key of its own.
 */
public interface AddonCustomMetadata<T> {

    @NotNull
    T[] getValue();
}
