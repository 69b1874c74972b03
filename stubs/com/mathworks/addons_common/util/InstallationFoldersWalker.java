package com.mathworks.addons_common.util;

import java.io.IOException;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the host's InstallationFoldersWalker.
 */
public final class InstallationFoldersWalker {

    private InstallationFoldersWalker() {
    }

    public static void walkAndRetrieve(final Path folder, final FileVisitor<Path> visitor) throws IOException {
        Files.walkFileTree(folder, visitor);
    }
}
