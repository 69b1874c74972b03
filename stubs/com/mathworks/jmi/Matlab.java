package com.mathworks.jmi;

/**
 * Stand-in for the host's class of that name: the host's root folder is the system property
 * addons.host.root, by default the working directory.
 */
public final class Matlab {

    private Matlab() {
    }

    public static String matlabRoot() {
        return System.getProperty("addons.host.root", System.getProperty("user.dir"));
    }
}
