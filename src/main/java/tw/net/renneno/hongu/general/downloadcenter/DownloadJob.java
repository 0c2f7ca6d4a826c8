/*
 * Downloads and maintains the files of one job, kept in a folder named by the job id under
 * DownloadManager.downloadTargetDirectory. Static methods build that folder layout and its
 * JobList.txt, delete it, compare JobList.txt with JobList.txt.new before an update, or drop a
 * pending update. An instance reads its update mode and file total from DownloadQueue and scans
 * the current list (JobList.txt, or JobList.txt.new while updating). It submits one DownloadTask
 * to DownloadTaskThreadPool for each file missing from "available" or "update", and counts files
 * already on disk. Listener callbacks raise that count on other threads. When it equals the total,
 * an update is applied and completion is broadcast. An updating job needs doPreworkByUuid to have
 * run first, because the scan reads the "status" field that method writes.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.collection.ArrayMap;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import tw.net.renneno.hongu.general.downloadcenter.Utils.DirectoryDeleteHandler;
import tw.net.renneno.hongu.general.downloadcenter.Utils.ListFileHandler;
import tw.net.renneno.hongu.general.downloadcenter.Utils.SpaceManager;

//uuid
//     - JobList.txt
//     在每次有 online update 時，會有 JobList.txt 以及 JobList.txt.new
//     - JobList.txt.remove
//     - Folder "available"
//     - Folder "update"
//     - Folder "temp"

public class DownloadJob {

    /**
     * Job states as numeric codes; the queue stores them as strings through toString, so
     * pauseDownload writes PAUSE as "3".
     */
    public enum Status {
        PREPARING(0),
        WAITING(1),
        DOWNLOADING(2),
        PAUSE(3),
        READY(4),
        UPDATE(5),
        UNUSE(6),
        TIME_EXPIRE(7),
        COURSE_EXPIRE(8);

        private final int value;
        Status(int value){
            this.value = value;
        }

        public int value() {
            return value;
        }

        @Override
        public String toString() {
            // Gives the numeric code rather than the constant name, e.g. TIME_EXPIRE becomes "7".
            return value+"";
        }
    }

    /**
     * The constant name is stored as the "status" value of each entry in JobList.txt.new;
     * doPreworkByUuid writes it and addNextFile reads it in update mode.
     */
    public enum FileStatus {
        FILEREADY,
        FILEUNREADY
    }

    /**
     * Stored by name in the queue's "updating" attribute and compared case-insensitively against
     * updateStatus.
     */
    public enum UpdateStatus {
        UPDATING,
        NOTUPDATE
    }

    private Context context;

    private String jobId;

    /**
     * Set by pauseDownload so that a running addNextFile scan stops at the next entry;
     * startDownload clears it.
     */
    private boolean downloadPauseFlag;

    /**
     * totalCount comes from the queue's "totalFileCount"; completeCount counts files found on disk
     * plus finished downloads, and completion fires only when the two are equal.
     */
    private int totalCount;
    private int completeCount;

    private long totalFileSize;
    /**
     * Overall progress as a percentage, set by the listener while bytes arrive and forced to 100
     * on completion; pauseDownload saves it to the queue.
     */
    private long lastProgress;

    /**
     * Only the most recently submitted task, because downloadFile replaces it on every submission;
     * pauseDownload cancels this one.
     */
    private DownloadTask currentTask;

    /**
     * Read once in the constructor, so a change to the queue's "updating" attribute takes effect
     * only for a new DownloadJob.
     */
    private String updateStatus;


    public String getJobId() {
        return jobId;
    }

    public void setTotalFileSize(long fileSize) {
        totalFileSize = fileSize;
    }

    /**
     * Reads the job's queue entry first; if that read throws, updateStatus stays null and
     * totalCount stays 0.
     */
    public DownloadJob(Context context, String jobId) {
        this.jobId = jobId;
        lastProgress = 0;

        try {
            ArrayMap<String, String> tempListInfo = DownloadQueue.getQueue().getJobByUuid(jobId);
            // A queue entry without "updating" is treated as a normal, non-update download.
            updateStatus = tempListInfo.get("updating") != null ? tempListInfo.get("updating") : UpdateStatus.NOTUPDATE.toString();
            // "totalFileCount" must hold a decimal integer string for parseInt to succeed.
            totalCount = Integer.parseInt(tempListInfo.get("totalFileCount"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }


        this.context = context;
    }

    /**
     * Creates a new job: creates the job folders and writes the file list to JobList.txt.
     *
     *
     * @return jobId, or an error code ("error1" to "error6") on failure
     */
    public static String createNewJob(ArrayMap<String, ArrayMap<String, String>> fileList) {
        // create folder
        String jobId = UUID.randomUUID().toString();
        // Each failed mkdirs maps to its own code; mkdirs also returns false when the folder
        // already exists, so an existing job folder gives "error1".
        if (!new File(DownloadManager.downloadTargetDirectory + "/" + jobId).mkdirs()) {
            return "error1";
        }
        if (!new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/available").mkdirs()) {
            return "error2";
        }
        if (!new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/update").mkdirs()) {
            return "error3";
        }
        if (!new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/temp").mkdirs()) {
            return "error4";
        }

        // write fileEntity json to file
        File file = new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/JobList.txt");

        // The job folder was created just above, so this normally creates an empty list file
        // before it is filled.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return "error5";
            }
        }

        // A write that completes without an exception but reports false is also returned as
        // "error6".
        boolean ok = false;
        try {
            ok = new ListFileHandler().writeListToFile(DownloadManager.downloadTargetDirectory + "/" + jobId + "/JobList.txt", fileList);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return "error6";
        }


        if (!ok) {
            return "error6";
        }
        return jobId;
    }

    /**
     * Deletes the whole job folder, lists and downloaded files alike, through
     * DirectoryDeleteHandler.
     */
    public static void removeJob(String jobId) {
        // delete folder

        DirectoryDeleteHandler.deleteSubFile(new File(DownloadManager.downloadTargetDirectory + "/" + jobId));

    }

    public static void didCancelUpdate(String jobId) {
        // drop the pending update lists and reset the update and temp folders
        new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/JobList.txt.new").delete();
        new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/JobList.txt.remove").delete();

        File updateFolder = new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/update");
        DirectoryDeleteHandler.deleteSubFile(updateFolder);
        // Recreated empty so a later update can download into it again.
        updateFolder.mkdir();

        File tempFolder = new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/temp");
        DirectoryDeleteHandler.deleteSubFile(tempFolder);
        // Recreated for the same reason as the update folder.
        tempFolder.mkdir();
    }

    /**
     *  Compares [JobList.txt] with [JobList.txt.new], sets the status of every file entity in
     *  [JobList.txt.new] to [FileStatus.FILEREADY] or [FileStatus.FILEUNREADY], and writes the
     *  entities missing from the new list to [JobList.txt.remove].
     * @param jobId Job ID from server or our system
     * @return how many files of the new list are not ready, 0 if a list is missing or cannot be read
     */
    public static int doPreworkByUuid(String jobId) throws IOException, JSONException {
        String root = DownloadManager.downloadTargetDirectory + "/" + jobId;
        String oldListPath = root + "/JobList.txt";

        // A job with no current list has nothing to compare, so no files are written and 0 is
        // returned.
        if (!new File(oldListPath).exists()) {
            return 0;
        }

        ArrayMap<String, ArrayMap<String, String>> oldListMap;
        ArrayMap<String, ArrayMap<String, String>> newListMap;
        ArrayList<ArrayMap<String, String>> addedFileList = new ArrayList<>();
        ArrayList<ArrayMap<String, String>> removeFileList = new ArrayList<>();
        try {
            oldListMap = new ListFileHandler().readMapFromFile(oldListPath);
            // If JobList.txt.new is missing or cannot be parsed, the exception lands here and 0 is
            // returned without writing anything.
            newListMap = new ListFileHandler().readMapFromFile(root + "/JobList.txt.new");
        } catch (IOException | JSONException e) {
            return 0;
        }

        // An entry is unready when its key is new or its size or update_datetime differs; e.g.
        // size "1024" in both lists with datetimes equal ignoring case gives FILEREADY, while
        // "1024" against "2048" gives FILEUNREADY.
        for (Map.Entry<String, ArrayMap<String, String>> entry : newListMap.entrySet()) {
            String key = entry.getKey();
            ArrayMap<String, String> value = entry.getValue();
            if (oldListMap.get(key) == null) {
                addedFileList.add(value);
                value.put("status", FileStatus.FILEUNREADY.toString());
            } else {
                // Both lists must hold a "size" that parses as a long for keys they share.
                long newSize = Long.parseLong(value.get("size"));
                long oldSize = Long.parseLong(oldListMap.get(key).get("size"));

                String newDatetime = value.get("update_datetime");
                String oldDatetime = oldListMap.get(key).get("update_datetime");

                if ((newSize != oldSize) || !newDatetime.equalsIgnoreCase(oldDatetime)) {
                    addedFileList.add(value);
                    value.put("status", FileStatus.FILEUNREADY.toString());
                } else {
                    value.put("status", FileStatus.FILEREADY.toString());
                }
            }
        }


        // Keys present only in the old list are collected so didUpdateComplete can delete those
        // files from "available".
        for (Map.Entry<String, ArrayMap<String, String>> entry : oldListMap.entrySet()) {
            String key = entry.getKey();
            ArrayMap<String, String> value = entry.getValue();
            if (!newListMap.containsKey(key)) {
                removeFileList.add(value);
            }
        }

        // Only the entry values are written, so didUpdateComplete finds each removed file through
        // its "relative_path" field rather than its key.
        new ListFileHandler().writeListToFile(root + "/JobList.txt.remove", removeFileList);
        // The new list is rewritten in place with the added "status" fields, which addNextFile
        // relies on while updating.
        new ListFileHandler().writeListToFile(root + "/JobList.txt.new", newListMap);

        return addedFileList.size();
    }

    public void startDownload() {
        // Counters restart because addNextFile recounts every file already on disk during its
        // scan.
        completeCount = 0;
        downloadPauseFlag = false;

        // Nothing left to download means every file is already on disk, so an update is applied
        // and completion is broadcast at once with the files counted on disk, as downloadFinished does.
        if (!addNextFile()) {
            if (updateStatus.equalsIgnoreCase(UpdateStatus.UPDATING.toString())) {
                try {
                    didUpdateComplete();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
            // Unlike downloadFinished, this path broadcasts without calling
            // DownloadManager.didDownloadComplete.
            Intent intent = new Intent();
            intent.setAction("DownloadCenterJob.DownloadComplete");
            intent.putExtra("jobId", jobId);
            intent.putExtra("alreadyDownloadCount", completeCount);
            context.sendBroadcast(intent);
        }
    }

    public void pauseDownload() {
        try {
            downloadPauseFlag = true;
            // When no download was started currentTask is null; the NullPointerException is caught
            // below, which shuts the pool down and sets the interrupt flag.
            currentTask.cancel(true);

            // shutdownNow interrupts running tasks and discards queued ones; the wait that follows
            // can block the calling thread for up to two minutes.
            DownloadTaskThreadPool.getThreadPool().shutdownNow(); // Cancel currently executing tasks
            // Wait a while for tasks to respond to being cancelled
            try {
                if (!DownloadTaskThreadPool.getThreadPool().awaitTermination(60, TimeUnit.SECONDS)) {
                    DownloadTaskThreadPool.getThreadPool().shutdownNow();
                    // Wait a while for tasks to respond to being cancelled
                    if (!DownloadTaskThreadPool.getThreadPool().awaitTermination(60, TimeUnit.SECONDS))
                        Log.e("DownloadJob", "pauseDownload: Pool did not terminate");
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            // Saved so the queue records the pause along with how many files were done and the
            // last progress value.
            ArrayMap<String, String> fieldMap = new ArrayMap<>();
            fieldMap.put("status", Status.PAUSE.toString());
            fieldMap.put("alreadyDownloadCount", completeCount+"");
            fieldMap.put("progress", lastProgress+"");

            DownloadQueue.getQueue().updateGroupAttributesByUuid(jobId, fieldMap);

        } catch (IOException | JSONException | NullPointerException e) {
            e.printStackTrace();
            DownloadTaskThreadPool.getThreadPool().shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    public long getLastProgress() {
        return lastProgress;
    }

    /**
     * Submits a download for every missing file in one pass and counts files already present;
     * returns true when at least one download was submitted or a pause cut the scan short.
     */
    private boolean addNextFile() {

        ArrayMap<String, ArrayMap<String, String>> fileList;
        boolean hasMore = false;

        try {
            fileList = getFileList();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // A list that cannot be read reports nothing to download, so startDownload goes
            // straight to the completion broadcast.
            return false;
        }

        String targetPath;
        String downloadPath;
        File baseFolder;

        for (Map.Entry<String, ArrayMap<String, String>> entry : fileList.entrySet()) {
            if (downloadPauseFlag) {
                hasMore = true;
                break;
            }

            String key = entry.getKey();
            ArrayMap<String, String> value = entry.getValue();

            if (updateStatus.equalsIgnoreCase(UpdateStatus.UPDATING.toString())) {
                // Files unchanged since the last list stay in "available" and are not downloaded
                // or counted here; didUpdateComplete moves them later.
                if (value.get("status").equalsIgnoreCase(FileStatus.FILEREADY.toString())) {
                    continue;
                }
                baseFolder = new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/update");
                targetPath = DownloadManager.downloadTargetDirectory + "/" + jobId + "/update/" + key;
            } else {
                baseFolder = new File(DownloadManager.downloadTargetDirectory + "/" + jobId + "/available");
                targetPath = DownloadManager.downloadTargetDirectory + "/" + jobId + "/available/" + key;
            }
            downloadPath = value.get("download_path");

            File tempFile = new File(targetPath);
            // Rejects keys whose canonical path escapes the target folder, such as one containing
            // "../", and skips them without counting.
            if (!isWithin(baseFolder, tempFile)) {
                Log.e("DownloadJob", "addNextFile: invalid file path " + key);
                continue;
            }
            if (!tempFile.exists()) {
                try {
                    // A malformed URL is only logged, yet hasMore still becomes true, so no
                    // completion is sent from startDownload for it.
                    downloadFile(downloadPath, targetPath);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                hasMore = true;
            } else {
                // Locks on this because downloadFinished, which also increments the counter, is
                // synchronized and runs on listener threads during the scan.
                synchronized (this) {
                    completeCount++;
                }
            }
        }

        return hasMore;
    }

    private void downloadFile(String url, String path) throws MalformedURLException, NullPointerException {
        // Each call overwrites currentTask, so earlier tasks are reachable only through the thread
        // pool.
        currentTask = newDownloadTask(url, path);
        currentTask.executeOnExecutor(DownloadTaskThreadPool.getThreadPool());
    }

    private DownloadTask newDownloadTask(String url, String path) throws MalformedURLException, NullPointerException {

        DownloadTaskListener downloadTaskListener = new DownloadTaskListener<DownloadTask>() {
            @Override
            public void preDownload(DownloadTask downloadTask) {

            }

            @Override
            public void updateProcess(DownloadTask downloadTask) {
                // The completed files' share plus the current task's share, each divided by
                // totalCount; with 2 of 4 files done and the task at 0 this gives (0.5 + 0) * 100
                // = 50.
                lastProgress = (int) (((float) completeCount / totalCount + downloadTask.getDownloadPercent() / totalCount) * 100);
            }

            @Override
            public void finishDownload(DownloadTask downloadTask) {
                /* do the task on a thread */
                new Thread(new Runnable() {
                    // Runs on a new thread so the callback returns at once; file handling and the
                    // synchronized count happen off the task's thread.
                    public void run() {
                        String downloadedAbsolutePath = downloadTask.getDownloadedFile().getAbsolutePath();
                        try {
                            if (downloadedAbsolutePath == null) {
                                Log.e("downloadFinished", "downloadedAbsolutePath == null");
                                return;
                            }
                            String downloadedPath;
                            if (updateStatus.equalsIgnoreCase(UpdateStatus.NOTUPDATE.toString())) {
                                // Stripping the mode's folder prefix leaves the relative path used
                                // as a key in the current list.
                                downloadedPath = downloadedAbsolutePath.replace(DownloadManager.downloadTargetDirectory + "/" + jobId + "/available/", "");
                            } else {
                                downloadedPath = downloadedAbsolutePath.replace(DownloadManager.downloadTargetDirectory + "/" + jobId + "/update/", "");
                            }

                            ArrayMap<String, ArrayMap<String, String>> fileList = getFileList();
                            // The list keeps its keys as they were given, with or without a leading "/".
                            if (!fileList.containsKey(downloadedPath)) downloadedPath = "/" + downloadedPath;
                            File downloadedFile = new File(downloadedAbsolutePath);
                            if (downloadedFile.exists()) {
                                // The list's update_datetime must parse as a long; it becomes the
                                // file's modification time in milliseconds.
                                long lastModified = Long.parseLong(fileList.get(downloadedPath).get("update_datetime"));
                                downloadedFile.setLastModified(lastModified);
                            }

                            // Counted only after the timestamp is set, so completion follows the
                            // file's final on-disk state.
                            downloadFinished();
                        } catch (IOException | JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void errorDownload(DownloadTask downloadTask, Throwable error) {
                /* if file exist, just call [downloadFinished] */
                if (error != null && "Output file already exists. Skipping download.".equalsIgnoreCase(error.getMessage())) {
                    /* do the task on a thread */
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                downloadFinished();
                            } catch (IOException | JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void pauseDownload(DownloadTask downloadTask) {
                Log.i("DownloadTaskListener", "pauseDownload");
                // Cancelling the task stops its transfer; the job's own pause state is handled by
                // the outer pauseDownload.
                downloadTask.cancel(true);
            }

        };

        // The storage root from SpaceManager is passed along with the file's full target path.
        String rootPath  = SpaceManager.getManager(context).getDownloadPath();
        return new DownloadTask(context, url, rootPath, path, downloadTaskListener);
    }

    /**
     * Synchronized so concurrent finish threads and the scan's counting never lose an increment.
     */
    private synchronized void downloadFinished() throws IOException, JSONException, NullPointerException {
        completeCount++;

        // Exact equality means completion fires once; increments past totalCount do not fire it
        // again.
        if (completeCount == totalCount) {
            lastProgress = 100;

            if (updateStatus.equalsIgnoreCase(UpdateStatus.UPDATING.toString())) {
                //if this job is a update job
                didUpdateComplete();
            }

            Intent intent = new Intent();
            intent.putExtra("jobId", jobId);
            intent.putExtra("alreadyDownloadCount", completeCount);
            intent.setAction("DownloadCenterJob.DownloadComplete");
            context.sendBroadcast(intent);
            // The manager is told directly as well as through the broadcast.
            DownloadManager.getManager(context).didDownloadComplete(intent);
        }
    }

    /**
     * Applies a finished update: deletes removed files, moves kept files from "available" into
     * "update", makes "update" the new "available" folder and replaces JobList.txt with JobList.txt.new.
     */
    private void didUpdateComplete() throws IOException, JSONException {
        String root = DownloadManager.downloadTargetDirectory + "/" + jobId;

        File rootDirectory = new File(root);
        // A job folder removed meanwhile leaves nothing to apply.
        if (!rootDirectory.exists()) {
            return;
        }

        String absolutePath;

        // Removed files are deleted from "available" before the folders swap, so they do not reach
        // the new "available".
        ArrayList<ArrayMap<String, String>> removedList = new ListFileHandler().readListFromFile(root + "/JobList.txt.remove");

        File availableBase = new File(root + "/available");
        File updateBase = new File(root + "/update");

        for (ArrayMap<String, String> arrayMap: removedList) {
            absolutePath = root + "/available/" + arrayMap.get("relative_path");
            File removedFile = new File(absolutePath);
            // Entries whose path resolves outside "available" are skipped rather than deleted.
            if (!isWithin(availableBase, removedFile)) {
                continue;
            }
            removedFile.delete();
        }


        ArrayMap<String, ArrayMap<String, String>> oldList;

        oldList = new ListFileHandler().readMapFromFile(DownloadManager.downloadTargetDirectory + "/" + jobId + "/JobList.txt");
        // Unchanged files were never downloaded into "update", so they are moved there from
        // "available"; a file already in "update" is the newer copy and is kept.
        for (Map.Entry<String, ArrayMap<String, String>> entry : oldList.entrySet()) {
            String key = entry.getKey();
            File availableFile = new File(root + "/available/" + key);
            File updateFile = new File(root + "/update/" + key);

            if (!isWithin(availableBase, availableFile) || !isWithin(updateBase, updateFile)) {
                continue;
            }

            if (availableFile.exists() && !updateFile.exists()) {
                if (!updateFile.getParentFile().exists()) {
                    updateFile.getParentFile().mkdirs();
                }
                // Moving first lets "update" hold the complete new file set before it replaces
                // "available".
                availableFile.renameTo(updateFile.getAbsoluteFile());
            }
        }

        File availableFolder = new File(root + "/available");
        File updateFolder = new File(root + "/update");

        // Clears the old "available" contents before "update" is renamed to take its place, then
        // an empty "update" is recreated for the next update.
        DirectoryDeleteHandler.deleteSubFile(availableFolder);
        updateFolder.renameTo(availableFolder);
        updateFolder.mkdirs();


        // The old list and the remove list are deleted and JobList.txt.new becomes JobList.txt, so
        // the next getFileList in normal mode reads the new list.
        File targetFile = new File(root + "/JobList.txt.remove");
        targetFile.delete();
        targetFile = new File(root + "/JobList.txt");
        targetFile.delete();
        targetFile = new File(root + "/JobList.txt.new");
        targetFile.renameTo(new File(root + "/JobList.txt"));

        ArrayMap<String, String> sizeMap = new ArrayMap<>();
        // Uses the value from setTotalFileSize, which is 0 if it was never called on this
        // instance.
        sizeMap.put("size", totalFileSize + "");
        DownloadQueue.getQueue().updateGroupAttributesByUuid(jobId, sizeMap);
    }

    private static boolean isWithin(File baseFolder, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links; the trailing separator stops a
            // sibling such as "available2" from matching "available", and the base folder itself
            // never matches.
            String basePath = baseFolder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private ArrayMap<String, ArrayMap<String, String>> getFileList() throws IOException, JSONException {
        String targetListPath;
        // Any updateStatus other than NOTUPDATE, ignoring case, reads JobList.txt.new.
        if (updateStatus.equalsIgnoreCase(UpdateStatus.NOTUPDATE.toString())) {
            targetListPath = DownloadManager.downloadTargetDirectory + "/" + jobId + "/JobList.txt";
        } else {
            targetListPath = DownloadManager.downloadTargetDirectory + "/" + jobId + "/JobList.txt.new";
        }
        return new ListFileHandler().readMapFromFile(targetListPath);
    }
}
