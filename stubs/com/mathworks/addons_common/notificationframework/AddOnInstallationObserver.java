package com.mathworks.addons_common.notificationframework;

import com.mathworks.addons_common.InstalledAddon;

import java.nio.file.Path;

/**
 * Stand-in for the host's AddOnInstallationObserver: what the host hears of installs and
 * uninstalls.
 */
public interface AddOnInstallationObserver {

    void notifyInstalled(InstalledAddon installedAddon, Path installationFolder);

    void notifyUninstalled(InstalledAddon installedAddon);

    void notifyUninstalled(InstalledAddon installedAddon, String message);

    void notifyInstallFailed(String identifier, String errorMessage);

    void notifyUninstallFailed(String identifier, String errorMessage);
}
