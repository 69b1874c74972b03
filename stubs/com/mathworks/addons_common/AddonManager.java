package com.mathworks.addons_common;

import com.mathworks.addons_common.notificationframework.AddOnInstallationObserver;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's AddonManager: the interface through which the host drives one add-on
 * type.
 */
public interface AddonManager {

    boolean install(@NotNull String[] identifier, @NotNull String proxyHost, String proxyPort) throws IOException;

    boolean installFromSidePanel(@NotNull String addOnID, @NotNull String addOnName, @NotNull String url) throws IOException;

    void download(@NotNull String[] identifier, @NotNull String downloadDirectory) throws IOException;

    boolean uninstall(String[] identifier);

    @NotNull
    InstalledAddon[] getInstalled();

    @NotNull
    String getAddonTypeServiced();

    void addAddOnInstallationObserver(@NotNull AddOnInstallationObserver observer);

    void installUpdateInAddOnManager(@NotNull String kCATID) throws Exception;

    void updateInAddOnManager(@NotNull UpdateMetadata[] updateMetaData);
}
