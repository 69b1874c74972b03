/*
 * Installs a downloaded zip add-on into a folder under the installation folder and reports the
 * outcome to AddOnInstallationObservers. call() reads the identifier and version from the
 * downloaded metadata and first removes an existing installation with the same pair through
 * ReinstallUninstallTask. It then creates a normalized destination folder, extracts the zip into
 * the folder's code folder, and copies the metadata and the zip into its metadata folder. An
 * exception from these steps produces one install-failed notification, deletes the destination
 * folder if it was created, and is logged rather than rethrown.
 */
package com.mathworks.addons_zip.tasks;

import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.installation_folder.InstallationFolderView;
import com.mathworks.addons_common.installation_folder.InstallationFolderViewFactory;
import com.mathworks.addons_common.util.FolderNameUtils;
import com.mathworks.addons_common.util.InstalledAddonMetadataUtils;
import com.mathworks.addons_common.util.MetadataFileUtils;
import com.mathworks.addons_common.util.settings.InstallationFolderUtils;
import com.mathworks.addons_common.zipfile.ZipFileDecorator;
import com.mathworks.addons_zip.utils.ZipManagerUtils;
import com.mathworks.mvm.exec.MvmExecutionException;
import com.mathworks.services.settings.SettingException;
import com.mathworks.util.Log;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Installs a zip add-on, first uninstalling an installed copy with the same identifier and version.
 */
public final class InstallTask implements Callable<Void> {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
            "com.mathworks.addons_zip.resources.RES_addons_zip");

    /**
     * Root that every add-on folder must resolve inside; it is also scanned for existing
     * installations.
     */
    private final Path installationFolder;
    /**
     * Supplies the identifier, version, name, target subfolder and preview URL, and is copied into
     * the installed add-on.
     */
    private final Path downloadedMetadataFile;
    private final Path downloadedZipFile;

    public InstallTask(@NotNull final Path installationFolder,
                       @NotNull final Path downloadedMetadataFile,
                       @NotNull final Path downloadedZipFile) {
        this.installationFolder = installationFolder;
        this.downloadedMetadataFile = downloadedMetadataFile;
        this.downloadedZipFile = downloadedZipFile;
    }

    @Override
    public Void call() throws Exception {
        // These two values are read before the try, so a failure here leaves call() by exception
        // and sends no install-failed notification.
        String identifier = MetadataFileUtils.getIdentifier(downloadedMetadataFile);
        String version = MetadataFileUtils.getVersion(downloadedMetadataFile);

        // Stays null until the folder is created, so an exception before that has nothing to
        // delete.
        Path destinationFolder = null;
        try {
            // The uninstall runs only when some installation matches both identifier and version;
            // ReinstallUninstallTask then removes the first folder whose identifier matches.
            if (isAddOnInstalled(identifier, version)) {
                unInstallExistingAddon(identifier);
            }

            String addonName = MetadataFileUtils.getName(downloadedMetadataFile);
            String targetSubfolder = MetadataFileUtils.getInstallationFolder(downloadedMetadataFile);
            // A subfolder from the metadata that would escape the installation folder is rejected
            // before any folder is created.
            final Path targetFolder = resolveInsideInstallationFolder(targetSubfolder);
            destinationFolder = FolderNameUtils.createNormalizedDestinationFolder(targetFolder, addonName);
            extractFilesAndNotifyObservers(identifier, destinationFolder);

        } catch (Exception e) {
            // AccessDeniedException gets the insufficient-permissions message; every other failure
            // gets the generic try-again-later message.
            AddOnInstallationObservers.notifyInstallFailed(
                    identifier,
                    e instanceof AccessDeniedException
                            ? RESOURCE_BUNDLE.getString("Installation.Failure.InsufficientPermissions")
                            : ZipManagerUtils.getTryAgainLaterErrorMessage());
            if (destinationFolder != null) {
                abortInstallation(destinationFolder);
            }
            Log.logException(e);
        }
        return null;
    }

    /**
     * Both paths are made absolute and normalized before the component-wise startsWith check, so
     * '..' segments cannot slip through. With base /inst, "a/../b" resolves to /inst/b and passes,
     * while "../other" resolves to /other and throws. An absolute subfolder replaces the base in
     * resolve and is rejected the same way unless it lies under base.
     */
    private Path resolveInsideInstallationFolder(final String subfolder) throws IOException {
        final Path base = installationFolder.toAbsolutePath().normalize();
        final Path resolved = base.resolve(subfolder).normalize();
        if (!resolved.startsWith(base)) {
            throw new IOException("Installation folder is outside " + base + ": " + subfolder);
        }
        return resolved;
    }

    /**
     * Scans every folder the zip visitor accepts and returns true on the first one whose metadata
     * matches both identifier and version, ignoring case. Folders without a view, or whose
     * metadata cannot be read, are skipped instead of failing the install.
     */
    private boolean isAddOnInstalled(@NotNull final String identifier,
                                     @NotNull final String version) throws IOException {
        final Set<Path> installedFolders = ZipManagerUtils.getFoldersWithValidInstallationsIn(installationFolder);
        for (Path installedFolder : installedFolders) {
            final InstallationFolderView installationFolderView =
                    InstallationFolderViewFactory.getViewForExistingFolder(installedFolder);
            if (null != installationFolderView) {
                Path metadataFile = ZipManagerUtils.resolveMetadataFile(installationFolderView);
                try {
                    final String fileVersion = MetadataFileUtils.getVersion(metadataFile);
                    final String fileIdentifier = MetadataFileUtils.getIdentifier(metadataFile);

                    if (fileIdentifier.equalsIgnoreCase(identifier) &&
                            version.equalsIgnoreCase(fileVersion)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * ReinstallUninstallTask.call logs its own exceptions and returns normally, so a failed
     * removal does not stop the install that follows.
     */
    private void unInstallExistingAddon(@NotNull final String identifier) throws Exception {
        final Callable<Void> unInstallAddon = new ReinstallUninstallTask(installationFolder, identifier);
        unInstallAddon.call();
    }

    /**
     * Order matters here: getInstalledAddon reads the metadata file from the new metadata folder,
     * so both copies must finish before it runs. Files.copy is called without replace options, so
     * an existing file with the same name fails this step and call() deletes the folder.
     */
    private void extractFilesAndNotifyObservers(final String addonIdentifier, final Path destinationFolder) throws Exception {
        final InstallationFolderView defaultInstallationFolderView =
                InstallationFolderViewFactory.getDefaultView(destinationFolder);
        // The image provider takes its preview URL from the downloaded metadata, read before
        // extraction.
        final String imageUrl = MetadataFileUtils.getPreviewImageUrl(downloadedMetadataFile);
        final ImageProvider imageProvider = new ImageProvider(defaultInstallationFolderView, imageUrl);

        final Path codeFolder = defaultInstallationFolderView.getCodeFolder();
        try (ZipFileDecorator zipFile = new ZipFileDecorator(downloadedZipFile.toFile())) {
            zipFile.extractInto(codeFolder.toFile());
        }

        final Path metadataFolder = defaultInstallationFolderView.getMetadataFolder();
        Files.createDirectories(metadataFolder);
        Files.copy(downloadedMetadataFile, metadataFolder.resolve(ZipManagerUtils.getMetadataFilename()));
        Files.copy(downloadedZipFile, metadataFolder.resolve(downloadedZipFile.getFileName()));

        final InstalledAddon installedAddon = ZipManagerUtils.getInstalledAddon(defaultInstallationFolderView, imageProvider);
        // A false result from writing the add-on's metadata is reported as a failure rather than
        // thrown.
        boolean isAPathTaskSuccessful = InstalledAddonMetadataUtils.installedAddonToMetadataFolder(
                defaultInstallationFolderView.getCodeFolder().toFile(), installedAddon);

        notifyObservers(addonIdentifier, destinationFolder, installedAddon, isAPathTaskSuccessful);
    }

    /**
     * On failure this method notifies observers and deletes the destination folder itself without
     * throwing, so call() does not send a second failure notification.
     */
    void notifyObservers(final String addonIdentifier,
                         final Path destinationFolder,
                         final InstalledAddon installedAddon,
                         final boolean isAPathTaskSuccessful)
            throws SettingException, MvmExecutionException, InterruptedException, IOException {
        if (isAPathTaskSuccessful) {
            // The installation-folder setting is initialized before observers learn of the new
            // add-on.
            InstallationFolderUtils.initializeSetting();
            AddOnInstallationObservers.notifyInstalled(installedAddon, destinationFolder);

        } else {
            AddOnInstallationObservers.notifyInstallFailed(
                    addonIdentifier,
                    ZipManagerUtils.getTryAgainLaterErrorMessage());
            abortInstallation(destinationFolder);
        }
    }

    /**
     * A delete failure is only logged, so the failure already reported stands and no second
     * exception escapes.
     */
    private static void abortInstallation(@NotNull final Path destinationFolder) {
        try {
            FileUtils.forceDelete(destinationFolder.toFile());
        } catch (IOException e) {
            Log.logException(e);
        }
    }
}
