/*
 * File helpers for moving a file between storage locations and for deleting a directory tree.
 */
package de.seltatec.android.core.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Renames when possible; across file systems (the download folder is on external storage) it
     * copies and then deletes the source.
     */
    public static void moveFile(File source, File target) throws IOException {
        if (source.renameTo(target)) {
            return;
        }
        // try-with-resources closes both streams before the delete below runs. If the copy throws,
        // the source stays in place.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        // The copy has already succeeded at this point, so a failed delete leaves the data in both
        // places and is reported as an IOException.
        if (!source.delete()) {
            throw new IOException("could not delete " + source.getAbsolutePath());
        }
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children go first
        // because only an empty directory can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result of delete is not checked, so this method reports nothing about entries it
        // could not remove.
        file.delete();
    }
}
