package com.mathworks.addons_common;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's InstalledAddon: an immutable description of one installed add-on. The
 * type, provider, installation identifier, date and enable/disable flag are taken by the builder
 * as the host's is, and not kept, since nothing here reads them.
 */
public final class InstalledAddon {
    private final String identifier;
    private final String name;
    private final String version;
    private final String displayType;
    private final Path installedFolder;
    private final Callable<BufferedImage> imageProvider;
    private final Map<String, AddonCustomMetadata<?>> customMetadata;

    private InstalledAddon(@NotNull final Builder builder) {
        identifier = builder.identifier;
        name = builder.name;
        version = builder.version;
        displayType = builder.displayType;
        installedFolder = builder.installedFolder;
        imageProvider = builder.imageProvider;
        customMetadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customMetadata));
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayType() {
        return displayType;
    }

    public Path getInstalledFolder() {
        return installedFolder;
    }

    public Callable<BufferedImage> getImageProvider() {
        return imageProvider;
    }

    /**
     * The custom metadata by key, in the order it was set.
     */
    public Map<String, AddonCustomMetadata<?>> getCustomMetadata() {
        return customMetadata;
    }

    public static final class Builder {
        private final String identifier;
        private final String name;
        private final String version;
        private String displayType = "";
        private Path installedFolder;
        private Callable<BufferedImage> imageProvider;
        private final Map<String, AddonCustomMetadata<?>> customMetadata = new LinkedHashMap<>();

        public Builder(final String type, final String identifier, final String name, final String version,
                       final String provider, final String installationIdentifier) {
            this.identifier = identifier;
            this.name = name;
            this.version = version;
        }

        public Builder displayType(final String displayType) {
            this.displayType = displayType;
            return this;
        }

        public Builder imageProvider(final Callable<BufferedImage> imageProvider) {
            this.imageProvider = imageProvider;
            return this;
        }

        public Builder installedDate(final Date installedDate) {
            return this;
        }

        public Builder installedFolder(final Path installedFolder) {
            this.installedFolder = installedFolder;
            return this;
        }

        public Builder customMetadata(final String key, final AddonCustomMetadata<?> value) {
            customMetadata.put(key, value);
            return this;
        }

        public Builder enableDisableSupported(final boolean enableDisableSupported) {
            return this;
        }

        public InstalledAddon createInstalledAddon() {
            return new InstalledAddon(this);
        }
    }
}
