package com.mathworks.addons_common.util.settings;

import com.mathworks.mvm.exec.MvmExecutionException;
import com.mathworks.services.settings.SettingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's InstallationFolderUtils. The installation folder setting is the system
 * property addons.installation.folder, by default Add-Ons in the user's home folder.
 */
public final class InstallationFolderUtils {
    private static final String SETTING = "addons.installation.folder";

    private InstallationFolderUtils() {
    }

    @NotNull
    public static Path getInstallationFolder() throws SettingException {
        final String folder = System.getProperty(SETTING, Paths.get(System.getProperty("user.home"), "Add-Ons").toString());
        try {
            return Paths.get(folder);
        } catch (InvalidPathException e) {
            throw new SettingException(SETTING + " is not a folder: " + folder);
        }
    }

    /**
     * A path under the installation folder as the same path under the registration root, the
     * installation folder with its links resolved; other paths are returned as they are.
     */
    @NotNull
    public static Path replaceInstallationRootWithRegistrationRoot(@NotNull final Path path)
            throws IOException, InterruptedException, MvmExecutionException, SettingException {
        final Path installationRoot = getInstallationFolder().toAbsolutePath().normalize();
        final Path absolutePath = path.toAbsolutePath().normalize();
        if (!absolutePath.startsWith(installationRoot)) {
            return path;
        }
        return installationRoot.toRealPath().resolve(installationRoot.relativize(absolutePath));
    }

    /**
     * Creates the installation folder and fixes the setting to it.
     */
    public static void initializeSetting() throws SettingException, IOException {
        final Path folder = getInstallationFolder();
        Files.createDirectories(folder);
        System.setProperty(SETTING, folder.toString());
    }
}
