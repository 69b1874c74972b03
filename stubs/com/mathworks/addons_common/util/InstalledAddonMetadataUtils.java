package com.mathworks.addons_common.util;

import com.mathworks.addons_common.AddonCustomMetadata;
import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.installation_folder.InstallationFolderViewFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's InstalledAddonMetadataUtils: records an installed add-on for the host in
 * installedAddon.properties in its metadata folder.
 */
public final class InstalledAddonMetadataUtils {
    private static final String RECORD_FILENAME = "installedAddon.properties";

    private InstalledAddonMetadataUtils() {
    }

    /**
     * Writes the identifier, name, version and each custom metadata value, its entries joined by
     * the path separator. False when the record can't be written.
     */
    public static boolean installedAddonToMetadataFolder(@NotNull final File codeFolder, @NotNull final InstalledAddon installedAddon) {
        final Properties record = new Properties();
        record.setProperty("identifier", installedAddon.getIdentifier());
        record.setProperty("name", installedAddon.getName());
        record.setProperty("version", installedAddon.getVersion());
        for (Map.Entry<String, AddonCustomMetadata<?>> entry : installedAddon.getCustomMetadata().entrySet()) {
            record.setProperty(entry.getKey(), Arrays.stream(entry.getValue().getValue())
                    .map(String::valueOf).collect(Collectors.joining(File.pathSeparator)));
        }
        final Path metadataFolder = InstallationFolderViewFactory.getDefaultView(codeFolder.toPath()).getMetadataFolder();
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(metadataFolder).resolve(RECORD_FILENAME))) {
            record.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
