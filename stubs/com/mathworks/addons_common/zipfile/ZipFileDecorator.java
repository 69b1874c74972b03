/*
 * Wraps a java.util.zip ZipFile: extractInto writes each entry under a folder, creating parent
 * folders as needed, and close releases the archive.
 */
package com.mathworks.addons_common.zipfile;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's ZipFileDecorator: an open ZIP archive that can be extracted.
 */
public final class ZipFileDecorator implements Closeable {
    private final ZipFile zipFile;

    public ZipFileDecorator(@NotNull final File file) throws IOException {
        zipFile = new ZipFile(file);
    }

    /**
     * Writes every entry's folders and files under the folder.
     */
    public void extractInto(@NotNull final File folder) throws IOException {
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            final Path target = folder.toPath().resolve(entry.getName());
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }
}
