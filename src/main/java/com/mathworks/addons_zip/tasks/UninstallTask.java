/*
 * Removes one installed zip add-on by identifier from the installation folder and reports the
 * result to AddOnInstallationObservers. call() finds the first valid installation whose metadata
 * identifier equals the given one exactly, deletes its metadata file and then its folder, and logs
 * any exception instead of rethrowing it. Subclasses decide through reinstalling() whether a
 * folder that could not be fully deleted is still announced as uninstalled.
 */
package com.mathworks.addons_zip.tasks;

import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.installation_folder.InstallationFolderView;
import com.mathworks.addons_common.installation_folder.InstallationFolderViewFactory;
import com.mathworks.addons_common.util.FolderNameUtils;
import com.mathworks.addons_common.util.MetadataFileUtils;
import com.mathworks.addons_zip.utils.ZipManagerUtils;
import com.mathworks.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

abstract class UninstallTask implements Callable<Void> {
    private final Path installationFolder;
    private final String identifier;
    private final ResourceBundle resourceBundle;

    UninstallTask(@NotNull final Path installationFolder,
                  @NotNull final String identifier) {
        this.installationFolder = installationFolder;
        this.identifier = identifier;
        this.resourceBundle = ResourceBundle.getBundle(
                "com.mathworks.addons_zip.resources.RES_addons_zip");
    }

    @Override
    public Void call() throws Exception {
        try {
            findInstallationFolderThenDeleteAndRemoveFromPath();
        } catch (Exception e) {
            Log.logException(e);
        }
        return null;
    }

    /**
     * Only the first match is removed, even if several folders share the identifier. An exception
     * while reading any folder's metadata ends the search, and call() logs it.
     */
    private void findInstallationFolderThenDeleteAndRemoveFromPath() throws Exception {
        final Set<Path> installedFolders = ZipManagerUtils.getFoldersWithValidInstallationsIn(installationFolder);
        for (Path installedFolder : installedFolders) {
            final InstallationFolderView installationFolderView =
                    InstallationFolderViewFactory.getViewForExistingFolder(installedFolder);
            if (null != installationFolderView) {
                Path metadataFile = ZipManagerUtils.resolveMetadataFile(installationFolderView);
                if (MetadataFileUtils.getIdentifier(metadataFile).equals(identifier)) {
                    deleteAndRemoveFromPath(installedFolder);
                    break;
                }
            }
        }
    }

    private void deleteAndRemoveFromPath(@NotNull final Path installedFolder) throws Exception {
        final InstallationFolderView installationFolderView =
                InstallationFolderViewFactory.getViewForExistingFolder(installedFolder);
        if (null != installationFolderView) {
            // The InstalledAddon is built before anything is deleted, because it is read from the
            // metadata file.
            final InstalledAddon installedAddon = ZipManagerUtils.getInstalledAddon(installationFolderView,
                    ZipManagerUtils.getImageProvider(installationFolderView));
            Path metadataFile = ZipManagerUtils.resolveMetadataFile(installationFolderView);
            final String name = MetadataFileUtils.getName(metadataFile);
            try {
                // The metadata file is deleted first: once it is gone, the zip visitor no longer
                // counts the folder as a valid installation, even if deleting the rest fails.
                FileUtils.forceDelete(metadataFile.toFile());
                FileUtils.forceDelete(installedFolder.toFile());
                AddOnInstallationObservers.notifyUninstalled(installedAddon);
            } catch (IOException e) {
                // A surviving metadata file means the add-on is still installed, so the failure is
                // reported with the add-on's name and the file's path.
                if (Files.exists(metadataFile)) {
                    final String message = MessageFormat.format(
                            resourceBundle.getString("UnableToDeleteMetadataFile"),
                            name,
                            metadataFile.toString());
                    AddOnInstallationObservers.notifyUninstallFailed(installedAddon.getIdentifier(), message);
                } else if (!reinstalling() || FolderNameUtils.doesUserCreatedFileOrFolderExists(installedFolder)) {
                    AddOnInstallationObservers.notifyUninstalled(installedAddon);
                    showInformationDialog(installedAddon, installedFolder.toString());
                }
            }
        }
    }

    private void showInformationDialog(@NotNull final InstalledAddon installedAddon,
                                       @NotNull final String installedFolder) {
        final String message = MessageFormat.format(resourceBundle.getString("UnableToDeleteFolder"), installedAddon.getName(), installedFolder);
        AddOnInstallationObservers.notifyUninstalled(installedAddon, message);
    }

    /**
     * Returning true suppresses uninstall notices for a leftover folder unless it holds
     * user-created files.
     */
    protected abstract boolean reinstalling();
}
