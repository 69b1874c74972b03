package com.mathworks.addons_common.util;

import java.io.IOException;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Stand-in for the host's MetadataFileUtils: reads an add-on's metadata file, an XML document
 * whose root holds one child element a field.
 */
public final class MetadataFileUtils {

    private MetadataFileUtils() {
    }

    public static String getIdentifier(@NotNull final Path metadataFile) throws IOException {
        return read(metadataFile, "identifier");
    }

    public static String getName(@NotNull final Path metadataFile) throws IOException {
        return read(metadataFile, "name");
    }

    public static String getVersion(@NotNull final Path metadataFile) throws IOException {
        return read(metadataFile, "version");
    }

    public static String getAuthor(@NotNull final Path metadataFile) throws IOException {
        return read(metadataFile, "author");
    }

    public static String getDisplayType(@NotNull final Path metadataFile) throws IOException {
        return read(metadataFile, "displayType");
    }

    public static String getDownloadUrl(@NotNull final Path metadataFile) throws IOException {
        return read(metadataFile, "downloadUrl");
    }

    public static String getPreviewImageUrl(@NotNull final Path metadataFile) throws IOException {
        return read(metadataFile, "previewImageUrl");
    }

    /**
     * The subfolder of the installation folder that the add-on goes into.
     */
    public static String getInstallationFolder(@NotNull final Path metadataFile) throws IOException {
        return read(metadataFile, "installationFolder");
    }

    /**
     * The trimmed text of the root's child element of that name, or "" when there is none.
     */
    private static String read(final Path metadataFile, final String elementName) throws IOException {
        final Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(metadataFile.toFile()).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read " + metadataFile, e);
        }
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(elementName)) {
                return child.getTextContent().trim();
            }
        }
        return "";
    }
}
