package com.mathworks.addons_common.installation_folder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host's InstallationFolderViewFactory.
 */
public final class InstallationFolderViewFactory {

    private InstallationFolderViewFactory() {
    }

    /**
     * The view of a folder, whether it exists or not.
     */
    @NotNull
    public static InstallationFolderView getDefaultView(@NotNull final Path folder) {
        return new InstallationFolderView(folder);
    }

    /**
     * The view of an existing directory, or null.
     */
    @Nullable
    public static InstallationFolderView getViewForExistingFolder(@NotNull final Path folder) {
        return Files.isDirectory(folder) ? new InstallationFolderView(folder) : null;
    }
}
