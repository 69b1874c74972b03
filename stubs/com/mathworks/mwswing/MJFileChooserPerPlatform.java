package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JFileChooser;

/**
 * Stand-in for the host's MJFileChooserPerPlatform: a Swing file chooser that can require the
 * chosen file to exist and remembers the answer of its last dialog.
 */
public class MJFileChooserPerPlatform extends JFileChooser {
    private boolean fileMustExist;
    private int state = CANCEL_OPTION;

    public void setFileMustExist(final boolean fileMustExist) {
        this.fileMustExist = fileMustExist;
    }

    public int getState() {
        return state;
    }

    @Override
    public int showDialog(final Component parent, final String approveButtonText) throws HeadlessException {
        state = super.showDialog(parent, approveButtonText);
        return state;
    }

    @Override
    public void approveSelection() {
        if (!fileMustExist || getSelectedFile().exists()) {
            super.approveSelection();
        }
    }
}
