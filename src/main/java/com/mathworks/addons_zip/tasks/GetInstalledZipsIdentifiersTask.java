/*
 * Collects an installation identifier for each valid installation subfolder under the given
 * folder. It returns a set, so equal identifiers collapse. A missing folder gives an empty set;
 * subfolders without a view are skipped. Exceptions from the listing or from identifier generation
 * propagate out of call.
 */
package com.mathworks.addons_zip.tasks;

import com.mathworks.addons_common.installation_folder.InstallationFolderView;
import com.mathworks.addons_common.installation_folder.InstallationFolderViewFactory;
import com.mathworks.addons_zip.utils.ZipManagerUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Callable for getting the set of currently installed add-on identifiers
 */
public final class GetInstalledZipsIdentifiersTask  implements Callable<Set <String>> {

    private Path fInstallationFolder;
    
    public GetInstalledZipsIdentifiersTask(Path installationFolder) {
        fInstallationFolder = installationFolder;
    }

    @Override
    public Set<String> call() throws Exception {
        if (!Files.exists(fInstallationFolder)) {
            // Collections.emptySet is immutable, while the normal result is a mutable HashSet, so
            // callers should not modify what they get.
            return Collections.emptySet();
        }
        Set<String> installationIdentifiers = new HashSet<>();
        for (Path installationSubfolderPath : ZipManagerUtils.getFoldersWithValidInstallationsIn(fInstallationFolder)) {
            InstallationFolderView installFolderView = InstallationFolderViewFactory.getViewForExistingFolder(installationSubfolderPath);
            // Skipping, rather than returning empty as GetInstalledTask does, keeps the
            // identifiers of the other subfolders.
            if (null == installFolderView) {
                continue;
            }
            installationIdentifiers.add(ZipManagerUtils.generateInstallationIdentifier(installFolderView));
        }
        return installationIdentifiers;
    }
}
