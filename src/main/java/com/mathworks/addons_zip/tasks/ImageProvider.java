/*
 * Produces the scaled preview image for one installation view. It looks for the preview file that
 * ZipManagerUtils resolves. If that file is missing but its folder exists and a URL was given, it
 * downloads the image into place first. An absent or undecodable image falls back to a default
 * thumbnail under the MATLAB root, and a failure to read that gives a blank image. It implements
 * the raw Callable, so generic callers see call's result as Object.
 */
package com.mathworks.addons_zip.tasks;

import com.mathworks.addons_common.installation_folder.InstallationFolderView;
import com.mathworks.addons_common.util.AddonManagerUtils;
import com.mathworks.addons_zip.utils.ZipManagerUtils;
import com.mathworks.jmi.Matlab;
import com.mathworks.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Callable for getting the (existing, if any) preview image associated with an installation-folder view.
 * Download it, if necessary.
 */
public final class ImageProvider implements Callable {

    private final InstallationFolderView fInstallView;
    private final String                 fImageDownloadUrl;

    /**
     * Joined onto Matlab.matlabRoot() in getDefaultImage.
     */
    private static final String          DEFAULT_IMAGE_PATH = "/toolbox/matlab/addons_zip/images-zip/thumb_addons_file_80x60.png";

    public ImageProvider(@NotNull final InstallationFolderView installView, @NotNull  final String imageDownloadUrl) {
        fInstallView = installView;
        fImageDownloadUrl = imageDownloadUrl;
    }

    @Override
    public BufferedImage call() {
        try {
            // Both branches scale the image. An IOException from downloading, copying or reading
            // the preview falls back to the default image.
            return AddonManagerUtils.scaleImage(retrieveImage(fInstallView));
        } catch (IOException e) {
            return AddonManagerUtils.scaleImage(getDefaultImage());
        }
    }

    private BufferedImage retrieveImage(@NotNull final InstallationFolderView installView) throws IOException {
        Path previewImagePath = ZipManagerUtils.resolvePreviewImageFile(installView);
        // Downloads only when all three hold. For example, a missing file with an empty URL skips
        // the download and ends in the default image. So does a missing parent folder, which
        // leaves no place to copy the download.
        if (!Files.exists(previewImagePath) && Files.exists(previewImagePath.getParent()) && !fImageDownloadUrl.isEmpty()) {
            File imageFile = AddonManagerUtils.download(fImageDownloadUrl);
            FileUtils.copyFile(imageFile, previewImagePath.toFile());
        }
        if (Files.exists(previewImagePath)) {
            BufferedImage img = ImageIO.read(previewImagePath.toFile());
            // ImageIO.read returns null when no installed reader can decode the file, so an
            // unreadable preview also falls through to the default image.
            if (null != img) {
                return img;
            }
        }
        return getDefaultImage();
    }


    private static BufferedImage getDefaultImage() {
        final Path kPath = Paths.get(Matlab.matlabRoot(), DEFAULT_IMAGE_PATH);
        try {
            return ImageIO.read(kPath.toFile());
        } catch (IOException e) {
            Log.logException(e);
            // Final fallback when even the default thumbnail cannot be read.
            return AddonManagerUtils.BLANK_IMAGE;
        }
    }
}
