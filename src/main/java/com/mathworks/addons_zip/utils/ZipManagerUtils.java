/*
 * Static helpers shared by the zip install and uninstall tasks: fixed file names inside an
 * add-on's metadata folder, discovery of valid installations, and construction of InstalledAddon
 * records from an installation folder view. getInstalledAddon reads name, identifier, display
 * type, version and author from the metadata file. It derives the install date and installation
 * identifier from the file's modification time and attaches the add-on's path-eligible folders as
 * custom metadata.
 */
package com.mathworks.addons_zip.utils;

import com.mathworks.addons_common.AddonCustomMetadata;
import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.installation_folder.InstallationFolderView;
import com.mathworks.addons_common.util.InstallationFoldersWalker;
import com.mathworks.addons_common.util.MetadataFileUtils;
import com.mathworks.addons_common.util.settings.InstallationFolderUtils;
import com.mathworks.addons_zip.tasks.ImageProvider;
import com.mathworks.fileutils.MatlabPath;
import com.mathworks.mvm.exec.MvmExecutionException;
import com.mathworks.services.settings.SettingException;
import com.mathworks.util.Log;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class ZipManagerUtils {
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.mathworks.addons_zip.resources.RES_addons_zip");

    private static final String ADDON_TYPE = "zip";
    private static final String PREVIEW_IMAGE_FILENAME = "previewImage.png";
    private static final String METADATA_FILENAME = "metadata.xml";
    private static final String EMPTY_URL = "";
    private static final String MATLAB_PATH_ENTRIES = "matlabPathEntries";

    private ZipManagerUtils() {
        // Avoid instantiation.
    }

    /**
     * Walks the code folder as seen under the registration root and keeps each directory that
     * MatlabPath accepts and that is not inside the metadata folder, in visit order starting with
     * the code folder itself. If mapping to the registration root fails with one of the caught
     * exceptions, the error is logged and an empty set is returned; I/O errors from the walk
     * propagate.
     */
    @NotNull
    public static Set<Path> getCodeFolderWithDescendantFolders(@NotNull final InstallationFolderView view) throws IOException {
        final Set<Path> folders = new LinkedHashSet<>();
        final Path metadataFolder = view.getMetadataFolder();
        try {
            final Path metaDataFolderUnderRegistrationRoot = InstallationFolderUtils.replaceInstallationRootWithRegistrationRoot(metadataFolder);
            Path codeFolderUnderRegistrationRoot = InstallationFolderUtils.replaceInstallationRootWithRegistrationRoot(view.getCodeFolder());
            Files.walkFileTree(codeFolderUnderRegistrationRoot, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Both paths are mapped under the registration root, so the metadata-folder
                    // exclusion compares paths of the same form.
                    if (MatlabPath.isValidPathEntry(dir.toFile()) && !dir.startsWith(metaDataFolderUnderRegistrationRoot)) {
                        folders.add(dir);
                    }
                    return super.preVisitDirectory(dir, attrs);
                }
            });
        } catch (InterruptedException | MvmExecutionException | SettingException e) {
            Log.logException(e);
        }
        return folders;
    }

    /**
     * An IOException from the walk is ignored, and whatever the visitor collected before it is
     * returned, so callers may get a partial or empty set.
     */
    public static Set<Path> getFoldersWithValidInstallationsIn(Path installationFolder) {
        final ZipInstallationFoldersVisitor visitor = new ZipInstallationFoldersVisitor();
        try {
            InstallationFoldersWalker.walkAndRetrieve(installationFolder, visitor);
        } catch (IOException ignored) {
        }
        return visitor.getAddOnFiles();
    }

    public static Path resolvePreviewImageFile(InstallationFolderView installationFolderView) {
        return installationFolderView.getMetadataFolder().resolve(PREVIEW_IMAGE_FILENAME);
    }

    public static String getMetadataFilename() {
        return METADATA_FILENAME;
    }

    public static String getPreviewImageFilename() {
        return PREVIEW_IMAGE_FILENAME;
    }

    public static String getAddonType() {
        return ADDON_TYPE;
    }

    /**
     * Joins the absolute root folder and the metadata file's modification time in milliseconds.
     * For root /a/tool and time 1500 the result is "/a/tool|1500", so rewriting the metadata gives
     * the same folder a new identifier.
     */
    public static String generateInstallationIdentifier(@NotNull final InstallationFolderView view) throws IOException {
        Path metadataFile = resolveMetadataFile(view);
        return view.getRootFolder().toAbsolutePath().toString() + "|" + Files.getLastModifiedTime(metadataFile).toMillis();
    }

    public static InstalledAddon getInstalledAddon(@NotNull final InstallationFolderView view,
                                                   @NotNull final ImageProvider imageProvider) throws IOException {
        final Path metadataFile = ZipManagerUtils.resolveMetadataFile(view);
        final String name = MetadataFileUtils.getName(metadataFile);
        final String identifier = MetadataFileUtils.getIdentifier(metadataFile);
        final String displayType = MetadataFileUtils.getDisplayType(metadataFile);
        final String version = MetadataFileUtils.getVersion(metadataFile);
        final String provider = MetadataFileUtils.getAuthor(metadataFile);
        // The install date is the metadata file's last-modified time, not a value stored inside
        // the file.
        final Date installationDate = new Date(Files.getLastModifiedTime(metadataFile).toMillis());
        final String installationIdentifier = ZipManagerUtils.generateInstallationIdentifier(view);

        // The path entries are computed once here; later changes to the code folder are not
        // reflected in this record.
        final AddonCustomMetadata matlabCodePathCustomMetaDataForAddon = ZipManagerUtils.retrieveMATLABPathEntriesAsCustomMetadata(view);

        return new InstalledAddon.Builder(
                getAddonType(),
                identifier,
                name,
                version,
                provider,
                installationIdentifier)
                .displayType(displayType)
                .imageProvider(imageProvider)
                .installedDate(installationDate)
                .installedFolder(view.getRootFolder())
                .customMetadata(MATLAB_PATH_ENTRIES, matlabCodePathCustomMetaDataForAddon)
                .enableDisableSupported(true)
                .createInstalledAddon();
    }

    /**
     * The walked folders are copied into strings at call time; getValue returns a fresh array of
     * them on each call.
     */
    private static AddonCustomMetadata<String> retrieveMATLABPathEntriesAsCustomMetadata(@NotNull final InstallationFolderView view) throws IOException {
        final Set<Path> codeFolderWithDescendantFolders = ZipManagerUtils.getCodeFolderWithDescendantFolders(view);
        final Collection<String> matlabPathEntriesAsString = new ArrayList<String>();
        for (final Path eachPath : codeFolderWithDescendantFolders) {
            matlabPathEntriesAsString.add(eachPath.toString());
        }

        return new AddonCustomMetadata<String>() {
            @Override
            @NotNull
            public String[] getValue() {
                return matlabPathEntriesAsString.toArray(new String[0]);
            }
        };
    }

    public static Path resolveMetadataFile(@NotNull final InstallationFolderView view) {
        return view.getMetadataFolder().resolve(METADATA_FILENAME);
    }

    /**
     * If the preview URL cannot be read, the error is logged and EMPTY_URL is used, so a provider
     * is still returned.
     */
    public static ImageProvider getImageProvider(@NotNull final InstallationFolderView view) {
        Path metadataFile = resolveMetadataFile(view);
        String previewImageUrl = EMPTY_URL;
        try {
            previewImageUrl = MetadataFileUtils.getPreviewImageUrl(metadataFile);
        } catch (Exception e) {
            Log.logException(e);
        }
        return new ImageProvider(view, previewImageUrl);
    }

    @NotNull
    public static String getTryAgainLaterErrorMessage() {
        return RESOURCE_BUNDLE.getString("Installation.Failure.TryAgainLater");
    }

}
