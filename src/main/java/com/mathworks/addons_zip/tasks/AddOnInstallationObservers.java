/*
 * Keeps one static set of installation observers for the process and sends each install or
 * uninstall event to every registered observer. Registration and the snapshot taken in get are
 * synchronized on the class. Each notify method walks that snapshot without the lock, so an
 * observer added during a notification misses that event.
 */
package com.mathworks.addons_zip.tasks;

import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.notificationframework.AddOnInstallationObserver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

/**
 * Static registry for collecting AddOnInstallationObserver objects, as well as notifying them of events
 */
public final class AddOnInstallationObservers {

    /**
     * A HashSet, so registering an equal observer twice keeps one entry and it is notified once.
     * The order of notification is unspecified. It is only read through get, under the class lock.
     */
    private static Collection<AddOnInstallationObserver> addOnInstallationObservers = new HashSet<>();

    public static synchronized void add(final AddOnInstallationObserver addOnInstallationObserver) {
        addOnInstallationObservers.add(addOnInstallationObserver);
    }

    /**
     * Returns a copy taken under the lock, so the notify methods can iterate it outside the lock
     * while observers are added.
     */
    static synchronized Collection<AddOnInstallationObserver> get() {
        return new ArrayList<>(addOnInstallationObservers);
    }
    
    static void notifyInstalled(final InstalledAddon installedAddon, final Path installationFolder) {
        // An exception thrown by one observer ends the loop, so the observers after it are not
        // told. The same holds for each notify method below.
        for (AddOnInstallationObserver addOnInstallationObserver : AddOnInstallationObservers.get()) {
            addOnInstallationObserver.notifyInstalled(installedAddon, installationFolder);
        }
    }
    
    static void notifyUninstalled(final InstalledAddon installedAddon) {
        for (AddOnInstallationObserver addOnInstallationObserver : AddOnInstallationObservers.get()) {
            addOnInstallationObserver.notifyUninstalled(installedAddon);
        }
    }

    static void notifyUninstalled (@NotNull final InstalledAddon addOn, @NotNull final String message) {
        for (AddOnInstallationObserver addOnInstallationObserver : AddOnInstallationObservers.get()) {
            addOnInstallationObserver.notifyUninstalled(addOn, message);
        }
    }

    /**
     * Public, unlike the other notify methods, because ZipManager in another package reports
     * download failures through it.
     */
    public static void notifyInstallFailed (@NotNull final String kServerAppId, @NotNull final String errorMessage) {
        for (AddOnInstallationObserver addOnInstallationObserver : AddOnInstallationObservers.get()) {
            addOnInstallationObserver.notifyInstallFailed(kServerAppId, errorMessage);
        }
    }

    static void notifyUninstallFailed (@NotNull final String kServerAppId, @NotNull final String errorMessage) {
        for (AddOnInstallationObserver addOnInstallationObserver : AddOnInstallationObservers.get()) {
            addOnInstallationObserver.notifyUninstallFailed(kServerAppId, errorMessage);
        }
    }
}
