package com.mathworks.addons_common.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's AddonManagerUtils.
 */
public final class AddonManagerUtils {
    private static final int THUMBNAIL_WIDTH = 80;
    private static final int THUMBNAIL_HEIGHT = 60;

    /**
     * A blank thumbnail.
     */
    public static final BufferedImage BLANK_IMAGE =
            new BufferedImage(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, BufferedImage.TYPE_INT_ARGB);

    private AddonManagerUtils() {
    }

    public static void confirmThereIsOnlyOneAddonIdentifierIn(@NotNull final String[] identifiers) {
        if (identifiers.length != 1) {
            throw new IllegalArgumentException("Expected one add-on identifier, got " + identifiers.length);
        }
    }

    /**
     * Copies what the URL holds into a new temporary folder, under the URL's last path segment.
     */
    @NotNull
    public static File download(@NotNull final String url) throws IOException {
        final URL source = new URL(url);
        final String path = source.getPath();
        final File target = Files.createTempDirectory("addon-download").resolve(path.substring(path.lastIndexOf('/') + 1)).toFile();
        try (InputStream in = source.openStream()) {
            Files.copy(in, target.toPath());
        }
        return target;
    }

    /**
     * The image scaled to fit the thumbnail, its aspect kept.
     */
    @NotNull
    public static BufferedImage scaleImage(@NotNull final BufferedImage image) {
        final double scale = Math.min((double) THUMBNAIL_WIDTH / image.getWidth(), (double) THUMBNAIL_HEIGHT / image.getHeight());
        final int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        final int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return scaled;
    }
}
