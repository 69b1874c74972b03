/*
 * Runs a side-panel install from start to finish on the executor. It downloads the metadata file
 * and the ZIP that file names. It removes an existing installation with the same identifier and
 * version, and creates the destination folder named in the metadata. It then extracts the ZIP,
 * copies both downloads into the metadata folder and notifies observers.
 * createInstallFolderDownloadZipFileAndMetadataFile sets the fields for the downloads and the
 * installation folder that every later step reads, so it must run first. Exceptions from these
 * steps become a localized side-panel error message. Once the destination folder exists, it is
 * deleted on failure.
 */
package com.mathworks.addons_zip.tasks;

import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.installation_folder.InstallationFolderView;
import com.mathworks.addons_common.installation_folder.InstallationFolderViewFactory;
import com.mathworks.addons_common.sidepanel.NotificationUtils;
import com.mathworks.addons_common.sidepanel.SidePanelErrorMessageCommunicator;
import com.mathworks.addons_common.util.AddonManagerUtils;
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
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public final class InstallFromSidePanelTask implements Callable<Void> {

    /**
     * Loaded once per class; call formats its two failure messages from it with the add-on name.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.mathworks.addons_zip.resources.RES_addons_zip");
    private final String metadataFileUrl;
    /**
     * This field, downloadedZipFile and installationFolder stay null until
     * createInstallFolderDownloadZipFileAndMetadataFile succeeds.
     */
    private Path downloadedMetadataFile;
    private Path downloadedZipFile;
    private Path installationFolder;
    private final String identifier;
    private final String name;

    public InstallFromSidePanelTask(final String identifier, final String name, final String metadataFileUrl) {
        this.metadataFileUrl = metadataFileUrl;
        this.identifier = identifier;
        this.name = name;
    }

    /**
     * The metadata file must be downloaded first because the ZIP URL is read from it. The unused
     * decorator means the fields are assigned only if the ZIP opens.
     */
    private void createInstallFolderDownloadZipFileAndMetadataFile() throws Exception {
        Path metadataFileTempPath = AddonManagerUtils.download(metadataFileUrl).toPath();
        Path downloadedZipFilePath = AddonManagerUtils.download(MetadataFileUtils.getDownloadUrl(metadataFileTempPath)).toPath();
        try (ZipFileDecorator zipFileDecorated = new ZipFileDecorator(downloadedZipFilePath.toFile())) {
            installationFolder = InstallationFolderUtils.getInstallationFolder();
            downloadedMetadataFile = metadataFileTempPath;
            downloadedZipFile = downloadedZipFilePath;
        }
    }

    /**
     * Matches identifier and version, both ignoring case. Folders without a view, or whose
     * metadata cannot be read, are silently skipped. Take an installed add-on with identifier
     * "ABC" and version "1.0". A request for "abc" 1.0 returns true; a request for 1.1 returns
     * false.
     */
    private boolean isAddOnInstalled(final String identifier, final String addOnVersion) throws IOException {
        for (Path installationSubfolderPath : ZipManagerUtils.getFoldersWithValidInstallationsIn(installationFolder)) {
            InstallationFolderView installFolderView = InstallationFolderViewFactory.getViewForExistingFolder(installationSubfolderPath);
            if (null == installFolderView) {
                continue;
            }
            Path metadataFilePath = ZipManagerUtils.resolveMetadataFile(installFolderView);
            try {
                String existingAddOnVersion = MetadataFileUtils.getVersion(metadataFilePath);
                String existingAddOnIdentifier = MetadataFileUtils.getIdentifier(metadataFilePath);
                if (existingAddOnIdentifier.equalsIgnoreCase(identifier) && addOnVersion.equalsIgnoreCase(existingAddOnVersion)) {
                    return true;
                }
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    /**
     * Calls the task directly instead of submitting it, so the removal finishes before extraction
     * begins.
     */
    private void unInstallExistingAddon(final String identifier) throws Exception {
        ReinstallUninstallTask reinstallTask = new ReinstallUninstallTask(installationFolder, identifier);
        reinstallTask.call();
    }

    @Override
    public Void call() throws Exception {
        // Stays null until the destination folder is created. The catch blocks check it, so a
        // failure before that point deletes nothing.
        Path installationFolderPath = null;
        try {
            createInstallFolderDownloadZipFileAndMetadataFile();
            String addOnVersion = MetadataFileUtils.getVersion(downloadedMetadataFile);
            try {
                // Only an installation with the same version is removed before reinstalling.
                if (isAddOnInstalled(identifier, addOnVersion)) {
                    unInstallExistingAddon(identifier);
                }
                String metadataFileAddonName = MetadataFileUtils.getName(downloadedMetadataFile);
                String metadataFileInstallationFolder = MetadataFileUtils.getInstallationFolder(downloadedMetadataFile);
                // The metadata chooses the subfolder, so it is resolved and checked against the
                // installation folder before anything is created.
                Path requestedFolderPath = installationFolder.resolve(metadataFileInstallationFolder);
                Path basePath = installationFolder.toAbsolutePath().normalize();
                // Normalizing both paths first makes the comparison use the real location. Say the
                // installation folder is /addons and the metadata gives "../other". That
                // normalizes to /other, which does not start with /addons, so the IOException is
                // raised and handled by the inner catch.
                if (!requestedFolderPath.toAbsolutePath().normalize().startsWith(basePath)) {
                    throw new IOException("Installation folder is outside of " + basePath);
                }
                // From here on, a failure deletes this folder.
                installationFolderPath = FolderNameUtils.createNormalizedDestinationFolder(requestedFolderPath, metadataFileAddonName);
                extractFilesAndNotifyObservers(identifier, installationFolderPath);
            } catch (IOException e) {
                // AccessDeniedException is an IOException, so permission problems in these steps
                // are caught here and get their own message.
                final String kMessageKey = e instanceof AccessDeniedException
                        ? "Installation.Failure.InsufficientPermissionsForAddOn" : "Installation.Failure.TryAgainLaterForAddOn";
                final String kMessage = MessageFormat.format(RESOURCE_BUNDLE.getString(kMessageKey), name);
                final Map<String, String> messageMap = NotificationUtils.getInstallFailedMessage(identifier, name, kMessage);
                SidePanelErrorMessageCommunicator.getInstance().publishInstallErrorMessage(messageMap);
                if (installationFolderPath != null) {
                    abortInstallation(installationFolderPath);
                }
            }
        } catch (AccessDeniedException access) {
            final String kMessage = MessageFormat.format(RESOURCE_BUNDLE.getString("Installation.Failure.InsufficientPermissionsForAddOn"), name);
            final Map<String, String> messageMap = NotificationUtils.getInstallFailedMessage(identifier, name, kMessage);
            SidePanelErrorMessageCommunicator.getInstance().publishInstallErrorMessage(messageMap);
        } catch (Exception e) {
            final String kMessage = MessageFormat.format(RESOURCE_BUNDLE.getString("Installation.Failure.TryAgainLaterForAddOn"), name);
            final Map<String, String> messageMap = NotificationUtils.getInstallFailedMessage(identifier, name, kMessage);
            SidePanelErrorMessageCommunicator.getInstance().publishInstallErrorMessage(messageMap);
            if (installationFolderPath != null) {
                abortInstallation(installationFolderPath);
            }
        }
        return null;
    }

    /**
     * The order matters: the ZIP is extracted into the code folder, then both downloaded files are
     * copied into the metadata folder, and only then is the InstalledAddon built and its metadata
     * written.
     */
    private void extractFilesAndNotifyObservers(final String identifier, final Path installationSubfolderPath) throws Exception {
        InstallationFolderView installFolderView = InstallationFolderViewFactory.getDefaultView(installationSubfolderPath);
        String previewImageUrl = MetadataFileUtils.getPreviewImageUrl(downloadedMetadataFile);
        // Given to getInstalledAddon so the add-on's preview image can come from the URL in the
        // metadata.
        ImageProvider imageProvider = new ImageProvider(installFolderView, previewImageUrl);
        Path destinationDirectory = installFolderView.getCodeFolder();
        // The downloaded ZIP is reopened here; the decorator is closed once extraction ends.
        try (ZipFileDecorator zipFileDecorated = new ZipFileDecorator(downloadedZipFile.toFile())) {
            zipFileDecorated.extractInto(destinationDirectory.toFile());
        }
        Path metadataFolder = installFolderView.getMetadataFolder();
        Files.createDirectories(metadataFolder);
        // Files.copy without options throws FileAlreadyExistsException if the target exists. That
        // is an IOException, so the inner catch in call reports it and deletes the folder.
        Files.copy(downloadedMetadataFile, metadataFolder.resolve(ZipManagerUtils.getMetadataFilename()));
        // Keeps the downloaded ZIP's own file name alongside the metadata file.
        Files.copy(downloadedZipFile, metadataFolder.resolve(downloadedZipFile.getFileName()));
        InstalledAddon installedAddon = ZipManagerUtils.getInstalledAddon(installFolderView, imageProvider);
        // The result decides below whether observers hear of success or failure.
        boolean metadataInstalled = InstalledAddonMetadataUtils.installedAddonToMetadataFolder(installFolderView.getCodeFolder().toFile(), installedAddon);
        notifyObservers(identifier, installationSubfolderPath, installedAddon, metadataInstalled);
    }

    /**
     * When the metadata write fails, observers get the try-again message and the folder is
     * deleted. call still returns normally without publishing a side-panel message.
     */
    void notifyObservers(final String addonIdentifier, final Path installationSubfolderPath, final InstalledAddon newAddOn,
                                final boolean metadataInstalled) throws SettingException, MvmExecutionException, InterruptedException, IOException {
        if (metadataInstalled) {
            // The setting is initialized before observers hear of the new add-on.
            InstallationFolderUtils.initializeSetting();
            AddOnInstallationObservers.notifyInstalled(newAddOn, installationSubfolderPath);
        } else {
            AddOnInstallationObservers.notifyInstallFailed(addonIdentifier, ZipManagerUtils.getTryAgainLaterErrorMessage());
            abortInstallation(installationSubfolderPath);
        }
    }

    /**
     * forceDelete removes the folder with its contents. A failure to delete is only logged, so the
     * error handling that called this carries on.
     */
    private static void abortInstallation(@NotNull final Path installationSubfolderPath) {
        try {
            FileUtils.forceDelete(installationSubfolderPath.toFile());
        } catch (IOException e) {
            Log.logException(e);
        }
    }
}
