/*
 * Carries out the add-on manager contract for ZIP add-ons. It installs from a metadata URL or from
 * the side panel, lists installed add-ons and registers observers. Download, uninstall and update
 * through this API throw UnsupportedOperationException. An install downloads the metadata file,
 * then the ZIP it names, and submits an InstallTask to the shared executor. A side-panel install
 * submits an InstallFromSidePanelTask that does its own downloads. getInstalled submits a
 * GetInstalledTask and waits for its result. install and getInstalled log failures and return
 * false or an empty array, while installUpdateInAddOnManager lets them reach its caller.
 */
package com.mathworks.addons_zip;

import com.mathworks.addons_common.AddonManager;
import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.UpdateMetadata;
import com.mathworks.addons_common.notificationframework.AddOnInstallationObserver;
import com.mathworks.addons_common.util.AddonManagerUtils;
import com.mathworks.addons_common.util.MetadataFileUtils;
import com.mathworks.addons_common.util.settings.InstallationFolderUtils;
import com.mathworks.addons_common.zipfile.ZipFileDecorator;
import com.mathworks.addons_zip.tasks.AddOnInstallationObservers;
import com.mathworks.addons_zip.tasks.GetInstalledTask;
import com.mathworks.addons_zip.tasks.InstallFromSidePanelTask;
import com.mathworks.addons_zip.tasks.InstallTask;
import com.mathworks.addons_zip.utils.ZipManagerUtils;
import com.mathworks.services.settings.SettingException;
import com.mathworks.util.Log;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ZipManager implements AddonManager {

    /**
     * Set to the enum singleton, so every ZipManager instance submits to the same executor.
     */
    private final ZipExecutorService zipExecutorService;

    /**
     * Returned when listing fails; being zero-length, it can be shared among callers.
     */
    private static final InstalledAddon [] EMPTY_ARRAY_OF_INSTALLED_ADDONS = {};

    public ZipManager() {
        zipExecutorService = ZipExecutorService.INSTANCE;
    }
    
    /**
     * Only identifier[0] is used. Any exception from the check or from installTask is logged and
     * reported as false instead of thrown.
     */
    @Override
    public boolean install(@NotNull String[] identifier, @NotNull String proxyHost, @Nullable String proxyPort) throws IOException {
        try {
            AddonManagerUtils.confirmThereIsOnlyOneAddonIdentifierIn(identifier);
            installTask(identifier[0]);
            // True means the install task was submitted, not that it finished, because installTask
            // does not wait on the Future.
            return true;
        } catch (Exception e) {
            Log.logException(e);
            return false;
        }
    }

    @Override
    public boolean installFromSidePanel(@NotNull String addOnID, @NotNull String addOnName, @NotNull String url) throws IOException {
        try {
            InstallFromSidePanelTask installFromSidePanelTask = new InstallFromSidePanelTask(addOnID, addOnName, url);
            // The Future is discarded, so failures inside the task never reach this method. Only a
            // failure to build or submit the task gives false, and unlike install it is not
            // logged.
            zipExecutorService.submit(installFromSidePanelTask);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Downloads what we'll install, and delegates the install itself to an InstallTask.
     * @param kCATID the URL of the metadata file, from which the ZIP file download URL and the add-on identifier are obtained.
     */

    private void installTask(final @NotNull String kCATID) throws Exception {
        // Starts empty so the catch can tell whether the identifier was read before the failure.
        // Observers are told only once it is known.
        String addonIdentifier = "";
        try {
            Path metadataFile = downloadFileFromURL(kCATID);
            addonIdentifier = MetadataFileUtils.getIdentifier(metadataFile);
            // The ZIP URL is read from the downloaded metadata file, so the two downloads must
            // happen in this order.
            Path zipFile = downloadFileFromURL(MetadataFileUtils.getDownloadUrl(metadataFile));
            // The decorator is opened and closed around the submission without being used, so the
            // task is submitted only if the ZIP opens.
            try (ZipFileDecorator zipFileDecorated = new ZipFileDecorator(zipFile.toFile())) {
                Path installationFolder = InstallationFolderUtils.getInstallationFolder();
                InstallTask installTask = new InstallTask(installationFolder, metadataFile, zipFile);
                zipExecutorService.submit(installTask);
            }
        } catch (IOException ioe) {
            // Suppose the metadata download fails: the identifier is still empty, and only the log
            // records it. If the ZIP download fails, observers get the try-again message. Only
            // IOException takes this path; a SettingException from the installation folder passes
            // through without notification.
            if (!addonIdentifier.isEmpty()) {
                AddOnInstallationObservers.notifyInstallFailed(addonIdentifier, ZipManagerUtils.getTryAgainLaterErrorMessage());
            }
            Log.logException(ioe);
            throw ioe;
        }
    }

    @Override
    public void download(@NotNull String[] identifier, @NotNull String downloadDirectory) throws IOException {
        throw new UnsupportedOperationException("'Download' action is not supported");
    }

    @Override
    public boolean uninstall(String[] identifier) {
        throw new UnsupportedOperationException("'Uninstall from Add-on Manager' is not supported using this API");
    }

    @Override
    public @NotNull InstalledAddon[] getInstalled() {
        try {
            Path installationFolder = InstallationFolderUtils.getInstallationFolder();
            GetInstalledTask getInstalledTask = new GetInstalledTask(installationFolder);
            Future<InstalledAddon[]> future = zipExecutorService.submit(getInstalledTask);
            // Blocks the caller until the task finishes on the shared executor, after any work
            // queued ahead of it.
            return future.get();
        } catch (InterruptedException | ExecutionException | SettingException e) {
            Log.logException(e);
            return EMPTY_ARRAY_OF_INSTALLED_ADDONS;
        }
    }

    @Override
    public @NotNull String getAddonTypeServiced() {
        return ZipManagerUtils.getAddonType();
    }

    @Override
    public void addAddOnInstallationObserver(@NotNull AddOnInstallationObserver observer) {
        AddOnInstallationObservers.add(observer);
    }

    /**
     * Unlike install, exceptions from installTask are not caught here and reach the caller.
     */
    @Override
    public void installUpdateInAddOnManager(@NotNull String kCATID) throws Exception {
        //In case of ZIP add-ons, this is an install
        installTask(kCATID);
    }

    @Override
    public void updateInAddOnManager(@NotNull UpdateMetadata[] updateMetaData) {
        throw new UnsupportedOperationException("'Update' using AddonManager is not supported for add-ons of type " + getAddonTypeServiced());
    }

    private Path downloadFileFromURL(String url) throws IOException {
        // Used for both the metadata file and the ZIP download; the downloaded File is returned as
        // a Path.
        return AddonManagerUtils.download(url).toPath();
    }
}
