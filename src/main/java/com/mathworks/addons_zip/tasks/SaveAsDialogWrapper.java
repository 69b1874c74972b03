/*
 * Wraps a platform file chooser set up as a save dialog titled from the add-on resource bundle,
 * which selects exactly one file that need not exist yet. Callers set a suggested file, call show
 * with a parent component, and then read getState and getSelectedFile; each method forwards
 * directly to the chooser.
 */
package com.mathworks.addons_zip.tasks;

import com.mathworks.mwswing.MJFileChooserPerPlatform;

import java.awt.Component;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;

public final class SaveAsDialogWrapper {

    private final MJFileChooserPerPlatform fileChooser;

    SaveAsDialogWrapper() {
        fileChooser = new MJFileChooserPerPlatform();
        final ResourceBundle resourceBundle = ResourceBundle.getBundle(
                "com.mathworks.addons_zip.resources.RES_addons_zip");
        fileChooser.setDialogTitle(resourceBundle.getString("SaveAs"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileMustExist(false);
    }

    void setSelectedFile(final File selectedFile) {
        fileChooser.setSelectedFile(selectedFile);
    }

    void show(final Component parentComponent) {
        fileChooser.showSaveDialog(parentComponent);
    }

    int getState() {
        return fileChooser.getState();
    }

    File getSelectedFile() {
        return fileChooser.getSelectedFile();
    }
}
