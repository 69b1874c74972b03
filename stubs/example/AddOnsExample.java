/*
 * Drives ZipManager from the command line: the first argument picks a command and the remaining
 * ones become its arguments, so no arguments prints usage. Install, update and side-panel install
 * each finish by listing installed add-ons with their fields, custom metadata and image size. An
 * observer registered before any command prints each install or uninstall notification. Other
 * commands print installed identifiers or a folder's derived display type.
 */
package example;

import com.mathworks.addons_common.AddonCustomMetadata;
import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.notificationframework.AddOnInstallationObserver;
import com.mathworks.addons_common.util.settings.InstallationFolderUtils;
import com.mathworks.addons_zip.ZipManager;
import com.mathworks.addons_zip.tasks.GetInstalledZipsIdentifiersTask;
import com.mathworks.addons_zip.utils.ZipAddonMetadataResolver;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

/**
 * Example that plays the host application's part: it loads the ZIP add-on type as the host does
 * and calls it from the command line.
 */
public final class AddOnsExample {

    public static void main(final String[] args) throws Exception {
        final String command = args.length > 0 ? args[0] : "";
        final String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        final ZipManager manager = new ZipManager();
        manager.addAddOnInstallationObserver(new PrintingObserver());
        switch (command) {
            case "install":
                System.out.println("install: " + manager.install(rest, "", null));
                list(manager);
                break;
            case "update":
                manager.installUpdateInAddOnManager(rest[0]);
                list(manager);
                break;
            case "sidepanel":
                manager.installFromSidePanel(rest[0], rest[1], rest[2]);
                list(manager);
                break;
            case "list":
                list(manager);
                break;
            case "ids":
                for (String identifier : new GetInstalledZipsIdentifiersTask(InstallationFolderUtils.getInstallationFolder()).call()) {
                    System.out.println(identifier);
                }
                break;
            case "displaytype":
                System.out.println(new ZipAddonMetadataResolver().deriveDisplayType(Paths.get(rest[0])));
                break;
            default:
                System.out.println("usage: install URL... | update URL | sidepanel ID NAME URL | list | ids | displaytype FOLDER");
        }
    }

    /**
     * getInstalled() runs on the same serial executor as installs, so it waits for any queued one.
     */
    private static void list(final ZipManager manager) throws Exception {
        for (InstalledAddon addon : manager.getInstalled()) {
            System.out.println(addon.getName());
            System.out.println("  identifier: " + addon.getIdentifier());
            System.out.println("  version: " + addon.getVersion());
            System.out.println("  display type: " + addon.getDisplayType());
            System.out.println("  folder: " + addon.getInstalledFolder());
            for (Map.Entry<String, AddonCustomMetadata<?>> entry : addon.getCustomMetadata().entrySet()) {
                System.out.println("  " + entry.getKey() + ": " + Arrays.toString(entry.getValue().getValue()));
            }
            final BufferedImage image = addon.getImageProvider().call();
            System.out.println("  image: " + image.getWidth() + "x" + image.getHeight());
        }
    }

    private static final class PrintingObserver implements AddOnInstallationObserver {
        @Override
        public void notifyInstalled(final InstalledAddon addon, final Path folder) {
            System.out.println("installed: " + addon.getName() + " (" + addon.getIdentifier() + " " + addon.getVersion() + ") in " + folder);
        }

        @Override
        public void notifyUninstalled(final InstalledAddon addon) {
            System.out.println("uninstalled: " + addon.getName() + " (" + addon.getIdentifier() + ")");
        }

        @Override
        public void notifyUninstalled(final InstalledAddon addon, final String message) {
            System.out.println("uninstalled: " + addon.getName() + " (" + addon.getIdentifier() + "): " + message);
        }

        @Override
        public void notifyInstallFailed(final String identifier, final String message) {
            System.out.println("install failed: " + identifier + ": " + message);
        }

        @Override
        public void notifyUninstallFailed(final String identifier, final String message) {
            System.out.println("uninstall failed: " + identifier + ": " + message);
        }
    }
}
