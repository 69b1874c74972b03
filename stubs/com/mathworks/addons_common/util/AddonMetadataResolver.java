package com.mathworks.addons_common.util;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's AddonMetadataResolver: tells the host what an installed add-on of one
 * type is.
 */
public interface AddonMetadataResolver {

    @NotNull
    String getAddonTypeServiced();

    @NotNull
    String deriveDisplayType(@NotNull Path installFolder);
}
