/*
 * Measures storage for the app's download location. That location is chosen once: the primary
 * external files directory when external media is mounted, otherwise the internal files directory.
 * getTotalSpace and getRemainderSpace multiply StatFs block counts by block size, and
 * getUsageSpace sums file lengths under the location recursively. A single shared instance keeps
 * the location and the Context passed when it was created.
 */
package tw.net.renneno.hongu.general.downloadcenter.Utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

/**
 * Create the singleton instance of SpaceManager
 */
public class SpaceManager {

    private static SpaceManager manager = null;
    /**
     * Static; set by the constructor and read by getDownloadPath.
     */
    private static Context CONTEXT = null;
    private String localPath;

    /**
     * Get singleton instance
     */
    public static SpaceManager getManager(Context context) {
        // The instance is only created on the first request, and the argument is ignored on every
        // later call.
        if (manager == null) {
            manager = new SpaceManager(context);
        }
        return manager;
    }

    /**
     * Create SpaceManager
     */
    private SpaceManager(Context context) {
        CONTEXT = context;
        localPath = getDownloadPath();
    }

    /**
     * Get the total size of the storage holding the download path
     */
    public double getTotalSpace() {
        StatFs stat = new StatFs(localPath);
        double totalSpace;
        double blockSize;
        double totalBlocks;

        // API 18 and above use the long getters, and older releases only have the int versions.
        // The values are doubles, so 1,000,000 blocks of 4096 bytes give 4,096,000,000 without
        // overflowing int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalBlocks = stat.getBlockCountLong();
            blockSize = stat.getBlockSizeLong();
            totalSpace = totalBlocks * blockSize;
        } else {
            totalBlocks = stat.getBlockCount();
            blockSize = stat.getBlockSize();
            totalSpace = totalBlocks * blockSize;
        }
        return totalSpace;
    }

    /**
     * Get the available space of the storage holding the download path
     */
    public double getRemainderSpace() {
        StatFs stat = new StatFs(localPath);
        double remainderSpace;
        double blockSize;
        double remainderBlocks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Counts blocks available to the app, which can be fewer than the blocks that are
            // free.
            remainderBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
            remainderSpace = remainderBlocks * blockSize;
        } else {
            remainderBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();
            remainderSpace = remainderBlocks * blockSize;
        }
        return remainderSpace;
    }

    /**
     * Get the space used by the download path
     */
    public double getUsageSpace() {
        return getFileLength(new File(localPath));
    }

    /**
     * Get the size of the directory
     */
    public double getFileLength(File dir) {
        double fileSize = 0;
        String[] fileList = dir.list();
        // Directories add the sizes of the files they contain, not a size of their own.
        for (int i = 0; i < fileList.length; i++) {
            File file = new File(dir, fileList[i]);
            if (file.isDirectory()) {
                fileSize += getFileLength(file);
            } else {
                fileSize += file.length();
            }
        }
        return fileSize;
    }

    /**
     * Get Download Path
     */
    public String getDownloadPath() {
        String status = Environment.getExternalStorageState();
        try {
            String localPath;
            // When external storage is not mounted, this jumps straight to the catch, which falls
            // back to internal storage.
            if (!Environment.MEDIA_MOUNTED.equals(status)) {
                throw new IOException("MEDIA_UNMOUNTED");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //API19
                File[] dir = CONTEXT.getExternalFilesDirs(null);
                // Index 0 is the primary external storage; a null entry or null directory raises
                // NullPointerException and takes the same fallback.
                localPath = dir[0].getAbsolutePath();
            } else {
                //API before 19
                localPath = CONTEXT.getExternalFilesDir(null).getAbsolutePath();
            }
            return localPath;
        } catch (IOException | NullPointerException e) {
            String localPath = CONTEXT.getFilesDir().getAbsolutePath();
            e.printStackTrace();
            return localPath;
        }
    }

}
