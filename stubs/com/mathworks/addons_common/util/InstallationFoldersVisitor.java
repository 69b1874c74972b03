package com.mathworks.addons_common.util;

import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the host's InstallationFoldersVisitor: collects, in walk order, the folders that a
 * subclass recognises as installed add-ons.
 */
public class InstallationFoldersVisitor extends SimpleFileVisitor<Path> {
    protected final Set<Path> addOnFiles = new LinkedHashSet<>();

    public Set<Path> getAddOnFiles() {
        return addOnFiles;
    }
}
