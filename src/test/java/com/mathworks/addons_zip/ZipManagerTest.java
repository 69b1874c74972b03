/*
 * Drives ZipManager end to end: each test writes an add-on as a ZIP plus an XML metadata file in a
 * JUnit temporary folder, then passes the metadata's file: URL to install, installFromSidePanel or
 * installUpdateInAddOnManager. It then checks the extracted files, getInstalled, the identifier
 * task, the metadata resolver and the events the observers heard. The installation folder is read
 * from the system property addons.installation.folder, which each test points at its own temporary
 * folder before anything else runs. One observer, registered once for the class, appends a line
 * for each event to the static EVENTS list, which is cleared before every test so each test sees
 * only its own events.
 */
package com.mathworks.addons_zip;

import com.mathworks.addons_common.InstalledAddon;
import com.mathworks.addons_common.UpdateMetadata;
import com.mathworks.addons_common.notificationframework.AddOnInstallationObserver;
import com.mathworks.addons_zip.tasks.GetInstalledZipsIdentifiersTask;
import com.mathworks.addons_zip.utils.ZipAddonMetadataResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the ZIP add-on type, run as the host runs them: through ZipManager and the tasks, on
 * add-ons made here and reached by file: URLs.
 */
class ZipManagerTest {
    /**
     * Expected messages are read from the same bundle the add-on type uses, so the tests follow
     * the resource text rather than repeat it.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.mathworks.addons_zip.resources.RES_addons_zip");
    /** What the observers hear, one line an event; they are registered once, as the registry keeps them. */
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * A fresh folder for each test, so installs, downloads and the broken ZIP of one test never
     * meet another's.
     */
    @TempDir
    Path tmp;
    private Path installationFolder;
    private final ZipManager manager = new ZipManager();

    @BeforeAll
    static void registerObserver() {
        // The observer goes through a throwaway ZipManager, yet the tests expect events from each
        // test's own manager, so the observers are shared by every instance.
        new ZipManager().addAddOnInstallationObserver(new AddOnInstallationObserver() {
            public void notifyInstalled(final InstalledAddon addon, final Path folder) {
                EVENTS.add("installed " + addon.getIdentifier());
            }

            public void notifyUninstalled(final InstalledAddon addon) {
                EVENTS.add("uninstalled " + addon.getIdentifier());
            }

            // Both uninstall overloads record the same line, so the expected lists hold whichever
            // overload the manager calls.
            public void notifyUninstalled(final InstalledAddon addon, final String message) {
                EVENTS.add("uninstalled " + addon.getIdentifier());
            }

            public void notifyInstallFailed(final String identifier, final String message) {
                EVENTS.add("install failed " + identifier + ": " + message);
            }

            public void notifyUninstallFailed(final String identifier, final String message) {
                EVENTS.add("uninstall failed " + identifier + ": " + message);
            }
        });
    }

    @BeforeEach
    void useTemporaryInstallationFolder() {
        installationFolder = tmp.resolve("installed");
        // InstallationFolderUtils reads this property, so everything installed lands under
        // tmp/installed; the folder itself is not created here.
        System.setProperty("addons.installation.folder", installationFolder.toString());
        // EVENTS and the observer outlive each test, so events left by an earlier test are dropped
        // here.
        EVENTS.clear();
    }

    @Test
    void installExtractsTheZipAndTellsObservers() throws Exception {
        // The proxy host is empty and the port null; the installationFolder element puts the
        // add-on under Toolboxes, and the name "My tool" becomes the folder My_tool because
        // FolderNameUtils turns the space into '_'.
        assertTrue(manager.install(new String[]{addon("tool", "1.0", "<installationFolder>Toolboxes</installationFolder>")}, "", null));
        assertEquals(1, manager.getInstalled().length);
        final Path root = installationFolder.resolve("Toolboxes").resolve("My_tool");
        assertTrue(Files.isRegularFile(root.resolve("f.m")));
        assertTrue(Files.isRegularFile(root.resolve("sub").resolve("g.m")));
        // The metadata file is expected in resources/addon, the metadata folder of
        // InstallationFolderView, beside the extracted code.
        assertTrue(Files.isRegularFile(root.resolve("resources").resolve("addon").resolve("metadata.xml")));
        assertEquals(Collections.singletonList("installed tool"), EVENTS);
    }

    @Test
    void reinstallOfTheSameVersionReplacesTheOldCopy() throws Exception {
        final String url = addon("tool", "1.0", "");
        manager.install(new String[]{url}, "", null);
        manager.install(new String[]{url}, "", null);
        assertEquals(1, manager.getInstalled().length);
        // Installing the same identifier and version again is heard as an uninstall of the old
        // copy between two installs.
        assertEquals(Arrays.asList("installed tool", "uninstalled tool", "installed tool"), EVENTS);
        // Only one folder is left at the top level: had the old copy stayed, FolderNameUtils would
        // have created My_tool1 beside it.
        assertEquals(1, installationFolder.toFile().list().length);
    }

    @Test
    void updateInstallsAsInstallDoes() throws Exception {
        manager.installUpdateInAddOnManager(addon("tool", "2.0", ""));
        assertEquals("2.0", manager.getInstalled()[0].getVersion());
        assertEquals(Collections.singletonList("installed tool"), EVENTS);
    }

    @Test
    void sidePanelInstallsOrReportsTheFailureNamingTheAddOn() throws Exception {
        assertTrue(manager.installFromSidePanel("tool", "My tool", addon("tool", "1.0", "")));
        assertEquals("tool", manager.getInstalled()[0].getIdentifier());

        // Points the setting at an empty folder, so the second getInstalled sees nothing from the
        // first install.
        System.setProperty("addons.installation.folder", tmp.resolve("other").toString());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream standardOutput = System.out;
        // The side panel stub prints its failure messages on standard output, so the output is
        // captured here, with autoflush and in UTF-8 to match the decoding below.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            manager.installFromSidePanel("gone", "Gone tool", tmp.resolve("missing.xml").toUri().toString());
            assertEquals(0, manager.getInstalled().length);
        } finally {
            // Restored in finally so a failed assertion does not leave standard output captured
            // for later tests.
            System.setOut(standardOutput);
        }
        final String expected = MessageFormat.format(BUNDLE.getString("Installation.Failure.TryAgainLaterForAddOn"), "Gone tool");
        // The captured output is the failure message, to show what the side panel printed instead.
        assertTrue(out.toString("UTF-8").contains(expected), out.toString("UTF-8"));
    }

    @Test
    void getInstalledDescribesEachAddOnWithItsPathEntries() throws Exception {
        assertEquals(0, manager.getInstalled().length);
        manager.install(new String[]{addon("tool", "1.0", "<displayType>Toolbox</displayType>",
                "+pkg/a.m", "@cls/b.m", "private/c.m", "resources/d.m")}, "", null);
        final InstalledAddon addon = manager.getInstalled()[0];
        assertEquals("tool", addon.getIdentifier());
        assertEquals("My tool", addon.getName());
        assertEquals("1.0", addon.getVersion());
        assertEquals("Toolbox", addon.getDisplayType());
        // Path entries go through replaceInstallationRootWithRegistrationRoot, which resolves
        // links in the installation root, hence toRealPath here; only the root and sub are
        // expected, not +pkg, @cls, private or resources.
        final Path root = installationFolder.resolve("My_tool").toRealPath();
        assertArrayEquals(new Object[]{root.toString(), root.resolve("sub").toString()},
                addon.getCustomMetadata().get("matlabPathEntries").getValue());
    }

    @Test
    void imageProviderDownloadsThePreviewOnceAndFallsBackToTheDefault() throws Exception {
        final Path picture = tmp.resolve("picture.png");
        // A 160 by 40 image: scaleImage takes min(80/160, 60/40) = 0.5, giving the 80 by 20
        // thumbnail checked below.
        ImageIO.write(new BufferedImage(160, 40, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
        manager.install(new String[]{addon("tool", "1.0", "<previewImageUrl>" + picture.toUri() + "</previewImageUrl>")}, "", null);
        manager.install(new String[]{addon("plain", "1.0", "")}, "", null);
        final InstalledAddon[] installed = manager.getInstalled();
        // Sorted by identifier so the test does not depend on the order getInstalled returns;
        // "plain" comes before "tool".
        Arrays.sort(installed, Comparator.comparing(InstalledAddon::getIdentifier));
        final InstalledAddon withoutPreview = installed[0];
        final InstalledAddon withPreview = installed[1];

        assertSize(80, 20, withPreview.getImageProvider().call());
        Files.delete(picture);
        // The source image is gone, yet the same thumbnail comes back and previewImage.png sits in
        // the metadata folder, so the preview is read from the saved copy.
        assertSize(80, 20, withPreview.getImageProvider().call());
        assertTrue(Files.exists(withPreview.getInstalledFolder().resolve("resources/addon/previewImage.png")));
        // Without a preview the image is 80 by 60, the size of AddonManagerUtils.BLANK_IMAGE.
        assertSize(80, 60, withoutPreview.getImageProvider().call());
    }

    @Test
    void installationIdentifierIsTheFolderAndTheMetadataTime() throws Exception {
        manager.install(new String[]{addon("tool", "1.0", "")}, "", null);
        manager.getInstalled();
        final Path root = installationFolder.resolve("My_tool");
        final long time = Files.getLastModifiedTime(root.resolve("resources/addon/metadata.xml")).toMillis();
        // The identifier is the add-on's root folder and the metadata file's modification time in
        // milliseconds, joined by '|'.
        assertEquals(Collections.singleton(root + "|" + time), new GetInstalledZipsIdentifiersTask(installationFolder).call());
    }

    @Test
    void displayTypeComesFromTheMetadataOrTheFallback() throws Exception {
        manager.install(new String[]{addon("tool", "1.0", "<displayType>Toolbox</displayType>")}, "", null);
        manager.install(new String[]{addon("plain", "1.0", "")}, "", null);
        manager.getInstalled();
        final ZipAddonMetadataResolver resolver = new ZipAddonMetadataResolver();
        final String fallback = BUNDLE.getString("displaytype.zip.fallback");
        assertEquals("Toolbox", resolver.deriveDisplayType(installationFolder.resolve("My_tool")));
        assertEquals(fallback, resolver.deriveDisplayType(installationFolder.resolve("My_plain")));
        // tmp holds no add-on metadata, so it gets the fallback too.
        assertEquals(fallback, resolver.deriveDisplayType(tmp));
    }

    @Test
    void installAnswersFalseWhenItCannotBegin() throws Exception {
        final String url = addon("tool", "1.0", "");
        // Two URLs in one call are refused: install takes exactly one identifier.
        assertFalse(manager.install(new String[]{url, url}, "", null));
        assertFalse(manager.install(new String[]{tmp.resolve("missing.xml").toUri().toString()}, "", null));
        // Overwrites the ZIP that url's metadata points at, so the download yields bytes that are
        // not a ZIP.
        Files.write(tmp.resolve("tool.zip"), "not a zip".getBytes(StandardCharsets.UTF_8));
        assertFalse(manager.install(new String[]{url}, "", null));
        assertEquals(0, manager.getInstalled().length);
        // Of the three failures, the observers hear only one, reported with the generic try-again
        // message.
        assertEquals(Collections.singletonList("install failed tool: " + BUNDLE.getString("Installation.Failure.TryAgainLater")), EVENTS);
    }

    @Test
    void installationFolderOutsideTheInstallationFolderFails() throws Exception {
        // The installation folder is tmp/installed, so ../x would resolve to tmp/x, outside it;
        // the install must fail and leave no such folder.
        manager.install(new String[]{addon("tool", "1.0", "<installationFolder>../x</installationFolder>")}, "", null);
        manager.getInstalled();
        assertEquals(Collections.singletonList("install failed tool: " + BUNDLE.getString("Installation.Failure.TryAgainLater")), EVENTS);
        assertFalse(Files.exists(tmp.resolve("x")));
    }

    @Test
    void downloadUninstallAndUpdateAreUnsupported() {
        assertThrows(UnsupportedOperationException.class, () -> manager.download(new String[]{"tool"}, tmp.toString()));
        assertThrows(UnsupportedOperationException.class, () -> manager.uninstall(new String[]{"tool"}));
        assertThrows(UnsupportedOperationException.class, () -> manager.updateInAddOnManager(new UpdateMetadata[0]));
    }

    private static void assertSize(final int width, final int height, final BufferedImage image) {
        // Width and height are compared as one "WxH" string, so a failure shows both.
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    /**
     * Writes the add-on `identifier` named "My identifier": a ZIP of f.m, sub/g.m and the extra
     * entries, and its metadata with the extra elements. Returns the metadata's URL.
     */
    private String addon(final String identifier, final String version, final String metadata,
                         final String... entries) throws IOException {
        // The ZIP is named after the identifier, which is how the test above finds tool.zip to
        // corrupt.
        final Path zip = tmp.resolve(identifier + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            final List<String> all = new ArrayList<>(Arrays.asList("f.m", "sub/g.m"));
            all.addAll(Arrays.asList(entries));
            for (String entry : all) {
                // No directory entries are written; sub/ exists only through the path of sub/g.m,
                // and each entry holds its own name as content.
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        final Path metadataFile = tmp.resolve(identifier + ".xml");
        // One child element of addon for each field, the form MetadataFileUtils reads; the extra
        // metadata elements are appended after downloadUrl, which points at the ZIP's file: URI.
        Files.write(metadataFile, ("<addon><identifier>" + identifier + "</identifier><name>My " + identifier
                + "</name><version>" + version + "</version><downloadUrl>" + zip.toUri() + "</downloadUrl>"
                + metadata + "</addon>").getBytes(StandardCharsets.UTF_8));
        return metadataFile.toUri().toString();
    }
}
