/*
 * While an installation tree is walked, collects each folder that has a view and a regular
 * metadata file in its metadata folder; InstallationFoldersVisitor supplies the collection and the
 * walk decisions.
 */
package com.mathworks.addons_zip.utils;

import com.mathworks.addons_common.installation_folder.InstallationFolderView;
import com.mathworks.addons_common.installation_folder.InstallationFolderViewFactory;
import com.mathworks.addons_common.util.InstallationFoldersVisitor;
import com.mathworks.util.Log;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class ZipInstallationFoldersVisitor extends InstallationFoldersVisitor {

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        final InstallationFolderView installationFolderView =
                InstallationFolderViewFactory.getViewForExistingFolder(dir);
        if (null != installationFolderView) {
            try {
                if (Files.isRegularFile(ZipManagerUtils.resolveMetadataFile(installationFolderView))) {
                    addOnFiles.add(dir);
                }
                // The folder is recorded before the inherited handling decides how the walk
                // proceeds; if that handling throws, the error is logged and the walk continues.
                return super.preVisitDirectory(dir, attrs);
            } catch (IOException e) {
                e.printStackTrace();
                Log.logException(e);
            }
        }
        return FileVisitResult.CONTINUE;
    }
}
