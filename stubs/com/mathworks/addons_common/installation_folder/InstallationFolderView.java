package com.mathworks.addons_common.installation_folder;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's InstallationFolderView: the folders of one installed add-on. The ZIP is
 * extracted into the add-on's own folder, and its metadata lives in resources/addon inside it.
 */
public final class InstallationFolderView {
    private final Path rootFolder;

    InstallationFolderView(@NotNull final Path rootFolder) {
        this.rootFolder = rootFolder;
    }

    public Path getRootFolder() {
        return rootFolder;
    }

    public Path getCodeFolder() {
        return rootFolder;
    }

    public Path getMetadataFolder() {
        return rootFolder.resolve("resources").resolve("addon");
    }
}
