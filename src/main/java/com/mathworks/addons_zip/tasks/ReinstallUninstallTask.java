/*
 * Uninstall variant used during reinstall: reinstalling() returns true, which suppresses uninstall
 * notices for a partly deleted folder with no user-created files.
 */
package com.mathworks.addons_zip.tasks;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class ReinstallUninstallTask extends UninstallTask {
    ReinstallUninstallTask(@NotNull final Path installationFolder,
                           @NotNull final String identifier) {
        super(installationFolder, identifier);
    }

    @Override
    protected boolean reinstalling() {
        return true;
    }
}
