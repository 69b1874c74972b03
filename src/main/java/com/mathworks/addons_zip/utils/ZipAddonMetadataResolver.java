/*
 * Supplies the display type for zip add-ons to the shared metadata-resolution interface.
 * deriveDisplayType returns the display type stored in the folder's metadata file. It falls back
 * to the bundle's zip fallback string when the folder has no view, the metadata file is missing,
 * reading it throws, or the stored value is empty.
 */
package com.mathworks.addons_zip.utils;

import com.mathworks.addons_common.installation_folder.InstallationFolderView;
import com.mathworks.addons_common.installation_folder.InstallationFolderViewFactory;
import com.mathworks.addons_common.util.AddonMetadataResolver;
import com.mathworks.addons_common.util.MetadataFileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public class ZipAddonMetadataResolver implements AddonMetadataResolver {
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.mathworks.addons_zip.resources.RES_addons_zip");

    @NotNull
    public String getAddonTypeServiced() {
        return ZipManagerUtils.getAddonType();
    }

    @NotNull
    public String deriveDisplayType(@NotNull Path installFolder) {
        InstallationFolderView installationFolderView = InstallationFolderViewFactory.getViewForExistingFolder(installFolder);
        if (null != installationFolderView) {
            Path metadataFile = ZipManagerUtils.resolveMetadataFile(installationFolderView);
            if (Files.exists(metadataFile)) {
                try {
                    String displayType = MetadataFileUtils.getDisplayType(metadataFile);
                    if (!displayType.isEmpty()) {
                        return displayType;
                    }

                } catch (Exception ignored) {
                }
            }
        }
        return RESOURCE_BUNDLE.getString("displaytype.zip.fallback");
    }
}
