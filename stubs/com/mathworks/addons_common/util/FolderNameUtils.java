package com.mathworks.addons_common.util;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's FolderNameUtils.
 */
public final class FolderNameUtils {

    private FolderNameUtils() {
    }

    /**
     * Creates parent/name, the add-on's name with every character but letters, digits, '_', '-'
     * and '.' made '_'. A folder that exists is never reused: a number is appended until the name
     * is free.
     */
    @NotNull
    public static Path createNormalizedDestinationFolder(@NotNull final Path parent, @NotNull final String addonName) throws IOException {
        Files.createDirectories(parent);
        final String normalizedName = addonName.replaceAll("[^\\p{L}\\p{N}_.-]", "_");
        for (int suffix = 0; ; suffix++) {
            try {
                return Files.createDirectory(parent.resolve(suffix == 0 ? normalizedName : normalizedName + suffix));
            } catch (FileAlreadyExistsException ignored) {
            }
        }
    }

    /**
     * True when the folder still holds any file or folder.
     */
    public static boolean doesUserCreatedFileOrFolderExists(@NotNull final Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return false;
        }
        try (Stream<Path> children = Files.list(folder)) {
            return children.findAny().isPresent();
        }
    }
}
