/*
 * Scans the installation folder on the executor and builds an InstalledAddon for each subfolder
 * that ZipManagerUtils reports as a valid installation. The result is all-or-nothing. A missing
 * folder, a subfolder without a view, an add-on that cannot be built, or any exception during the
 * scan gives an empty array, never a partial list.
 */
package com.mathworks.addons_zip.tasks;

import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.installation_folder.InstallationFolderView;
import com.mathworks.addons_common.installation_folder.InstallationFolderViewFactory;
import com.mathworks.addons_zip.utils.ZipManagerUtils;
import com.mathworks.util.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable for getting the set of currently installed add-ons
 */
public final class GetInstalledTask implements Callable<InstalledAddon [] > {

    private Path installationFolder;

    private static final InstalledAddon[] EMPTY_ARRAY_OF_INSTALLED_ADDONS = new InstalledAddon[0];

    public GetInstalledTask(Path installationFolder) {
        this.installationFolder = installationFolder;
    }
    
    @Override
    public InstalledAddon[] call() throws Exception {
        // A folder that was never created means nothing is installed, so this is not treated as an
        // error.
        if (!Files.exists(installationFolder)) {
            return EMPTY_ARRAY_OF_INSTALLED_ADDONS;
        }
        List<InstalledAddon> installedAddons = new ArrayList <> ();
        try {
            for (Path installationSubfolderPath : ZipManagerUtils.getFoldersWithValidInstallationsIn(installationFolder)) {
                InstallationFolderView installFolderView = InstallationFolderViewFactory.getViewForExistingFolder(installationSubfolderPath);
                // GetInstalledZipsIdentifiersTask skips such folders. Here one missing view
                // discards every add-on already collected.
                if (null == installFolderView) {
                    return EMPTY_ARRAY_OF_INSTALLED_ADDONS;
                }
                InstalledAddon installedAddon = ZipManagerUtils.getInstalledAddon(installFolderView, ZipManagerUtils.getImageProvider(installFolderView));
                if (installedAddon == null) {
                    return EMPTY_ARRAY_OF_INSTALLED_ADDONS;
                }
                installedAddons.add(installedAddon);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so call returns normally even though it
            // declares Exception.
            Log.logException(e);
            return EMPTY_ARRAY_OF_INSTALLED_ADDONS;
        }
        // The array is sized to the list, so toArray fills it in place.
        return installedAddons.toArray(new InstalledAddon[installedAddons.size()]);
    }
}
