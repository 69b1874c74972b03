package com.mathworks.fileutils;

import java.io.File;

/**
 * Stand-in for the host's search path rules: package (+), class (@), private and resources folders
 * can't be path entries.
 */
public final class MatlabPath {

    private MatlabPath() {
    }

    public static boolean isValidPathEntry(final File folder) {
        final String name = folder.getName();
        return !(name.startsWith("+") || name.startsWith("@") || name.equals("private") || name.equals("resources"));
    }
}
