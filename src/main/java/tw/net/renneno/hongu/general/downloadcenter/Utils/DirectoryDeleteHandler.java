/*
 * Deletes a directory's contents recursively and then the directory, renaming each entry to a
 * timestamp-named sibling before deleting it.
 */
package tw.net.renneno.hongu.general.downloadcenter.Utils;

import java.io.File;

/**
 * Class to delete the directory and the files under
 */
public class DirectoryDeleteHandler {
    public static void deleteSubFile(File dir) {
        String[] fileList = dir.list();
        // list returns null for a path that is not a listable directory, which ends the call.
        if (fileList == null) return;
        for (int i = 0; i < fileList.length; i++) {
            File file = new File(dir, fileList[i]);
            // Subdirectories are emptied first, because deleting a directory fails while it has
            // entries.
            if (file.isDirectory()) {
                deleteSubFile(file);
            }
            File to = new File(file.getParent() + File.separator + System.currentTimeMillis());
            file.renameTo(to);
            to.delete();
        }
        File to = new File(dir.getParent() + File.separator + System.currentTimeMillis());
        dir.renameTo(to);
        to.delete();
    }
}
