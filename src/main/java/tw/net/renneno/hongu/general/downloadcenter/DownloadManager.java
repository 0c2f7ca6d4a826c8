/*
 * Manages download jobs for the app's web page. addJob checks each requested file's path and the
 * summed size against free space, then creates and queues the job; startWithJobIdAndNewPath pauses
 * any running job, recomputes the job's counts and status in the shared DownloadQueue, and starts
 * a new DownloadJob. At most one DownloadJob is held in downloadJob, and pause, removal and
 * completion clear it. DownloadQueue builds its file path from the static downloadTargetDirectory
 * when it is first created, so the manager has to exist before the queue does. Removing jobs and
 * deleting decrypted files go by each job's JobList.txt and its "available" folder.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import androidx.collection.ArrayMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.net.renneno.hongu.general.HonguActivity;
import tw.net.renneno.hongu.general.HonguActivityEventReceiver;
import tw.net.renneno.hongu.general.downloadcenter.Utils.DirectoryDeleteHandler;
import tw.net.renneno.hongu.general.downloadcenter.Utils.ListFileHandler;
import tw.net.renneno.hongu.general.downloadcenter.Utils.SpaceManager;

public class DownloadManager {

    /**
     * The job now downloading, or null when none runs; every place that stops or finishes a job
     * sets it back to null.
     */
    private DownloadJob downloadJob = null;
    private Context context = null;
    /**
     * The single instance, created on the first getManager call.
     */
    private static DownloadManager downloadManager = null;
    private HonguActivityEventReceiver honguActivityEventReceiver = null;
    private File sdCardRoot;
    /**
     * Used only by deleteTempFile, appended to the external storage root.
     */
    private final String filePath = "/download/tw.net.renneno.hongu.general/";
    /**
     * Static so DownloadQueue and the job paths can read it without an instance; it stays null
     * until the first manager is built.
     */
    public static String downloadTargetDirectory = null;

    private DownloadManager(Context applicationContext) {
        this.sdCardRoot = Environment.getExternalStorageDirectory();
        this.context = applicationContext;
        // The result is SpaceManager's download path plus "/HGDownloadCenter", and all job folders
        // live under it.
        downloadTargetDirectory = SpaceManager.getManager(this.context).getDownloadPath() + "/HGDownloadCenter";
        
        // The WebView may only be touched on the UI thread, so the page receives the directory
        // under its DOWNLOAD_PATH storage key through a posted Runnable.
        HonguActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                HonguActivity.getInstance().getAppView().loadUrl("javascript:HonguLib.Storage.setItem('DOWNLOAD_PATH', '" + DownloadManager.downloadTargetDirectory + "');");
            }
        });
        this.honguActivityEventReceiver = new HonguActivityEventReceiver();
        // The receiver stays registered on the stored context until unRegister or finalize removes
        // it.
        this.context.registerReceiver(this.honguActivityEventReceiver, new IntentFilter("HonguActivity.onUserLeaveHint"));
    }

    /**
     * The context from the first call is kept and later arguments are ignored.
     */
    public static DownloadManager getManager(Context applicationContext) {
        if (DownloadManager.downloadManager == null) {
            DownloadManager.downloadManager = new DownloadManager(applicationContext);
        }
        return DownloadManager.downloadManager;
    }

    /**
     * Returns the new job id on success, or an error text ("addJob path error", "addJob space
     * error", "addNewJob error", or a JSON message), so callers must tell the two apart by value.
     * Each map needs a numeric "size" and "metadata" JSON with an "encrypt" field.
     */
    public String addJob(ArrayList<ArrayMap<String, String>> downloadFilesList) {
        long size = 0;
        String newJobId;

        ArrayMap<String, ArrayMap<String, String>> newDownloadFilesList = new ArrayMap<>();
        try {
            for (ArrayMap<String, String> downloadFileMap : downloadFilesList) {
                ArrayMap<String, String> newFileMap = new ArrayMap<>();
                // The size is added before the path check, but a rejected path returns at once, so
                // the partial sum is never used.
                size += Long.parseLong(downloadFileMap.get("size"));

                // A JSONException here, from metadata that cannot be parsed or lacks "encrypt",
                // ends the loop and its message is returned.
                String relativePath = jobRelativePath(downloadFileMap);
                // The raw path is checked, before spaces are replaced; one bad file rejects the
                // whole job.
                if (!isWithinJobDirectory(downloadFileMap.get("relative_path"))) {
                    return "addJob path error";
                }
                newFileMap.put("relative_path", relativePath);

                newFileMap.put("metadata", downloadFileMap.get("metadata"));
                newFileMap.put("size", downloadFileMap.get("size"));
                newFileMap.put("download_path", downloadFileMap.get("download_path"));
                newFileMap.put("update_datetime", downloadFileMap.get("update_datetime"));

                String downloadFilePath = newFileMap.get("relative_path");
                // Files are keyed by the transformed path, so "a b.pdf" and "a_b.pdf" with the
                // same encrypt value collide: the later entry replaces the earlier one, while both
                // sizes stay in the total.
                newDownloadFilesList.put(downloadFilePath, newFileMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }

        // A total exactly equal to the free space is also refused.
        if (size >= SpaceManager.getManager(this.context).getRemainderSpace()) {
            return "addJob space error";
        }
        
        newJobId = DownloadJob.createNewJob(newDownloadFilesList);
        // The job is inserted only into the in-memory queue; nothing here calls
        // saveTotalJobToFile.
        if (!DownloadQueue.getQueue().addNewJob(newJobId, size)) {
            return "addNewJob error";
        }

        return newJobId;
    }

    public ArrayList<ArrayMap<String, String>> getJobList() throws IOException, JSONException {
        return DownloadQueue.getQueue().getTotalFileContent();
    }

    /**
     * Three cases: a non-empty new list starts an update, an existing JobList.txt.new resumes an
     * unfinished update, and otherwise the job resumes with its current list. Returns jobId,
     * "error", or an exception message.
     */
    public String startWithJobIdAndNewPath(String jobId, ArrayList<ArrayMap<String, String>> newDownloadFileList) {
        long size = 0;
        try {
            ArrayMap<String, String> jobMap = DownloadQueue.getQueue().getJobByUuid(jobId);
            if (jobMap == null) {
                return "error";
            }

            // JobList.txt.new holds the file list of a pending update, beside the job's current
            // JobList.txt.
            String listFilePath = DownloadManager.downloadTargetDirectory + "/" + jobId + "/JobList.txt.new";
            File newFile = new File(listFilePath);
            ArrayMap<String, ArrayMap<String, String>> newDownloadFilesList = new ArrayMap<>();
            if ((newDownloadFileList != null && newDownloadFileList.size() != 0) || newFile.exists()) {
                if (newDownloadFileList != null && newDownloadFileList.size() != 0) {
                    for (ArrayMap<String, String> downloadFileMap : newDownloadFileList) {
                        // Same ".." check as addJob, but here the caller's own maps are changed in
                        // place, because relative_path is overwritten.
                        if (!isWithinJobDirectory(downloadFileMap.get("relative_path"))) {
                            return "error";
                        }
                        downloadFileMap.put("relative_path", jobRelativePath(downloadFileMap));
                        newDownloadFilesList.put(downloadFileMap.get("relative_path"), downloadFileMap);
                        size += Long.parseLong(downloadFileMap.get("size"));
                    }
                } else {
                    // Resuming an update reads the saved list back and sums the sizes of all its
                    // files.
                    newDownloadFilesList = (new ListFileHandler()).readMapFromFile(newFile.getAbsolutePath());
                    
                    for (Map.Entry<String, ArrayMap<String, String>> arrayMapEntry : newDownloadFilesList.entrySet()) {
                        size += Long.parseLong(arrayMapEntry.getValue().get("size"));
                    }
                }
            } else {
                // A plain resume takes the job's stored total size from the queue entry.
                size = Long.parseLong(jobMap.get("size"));
            }
            
            if (size >= SpaceManager.getManager(this.context).getRemainderSpace()) {
                return "error";
            }

            // The new list is saved only after the space check passes, so a refused update leaves
            // any earlier .new file untouched.
            if (newDownloadFileList != null && newDownloadFileList.size() > 0) {
                (new ListFileHandler()).writeListToFile(newFile.getAbsolutePath(), newDownloadFilesList);
            }
            // Stopping the running job here also clears downloadJob before the counts are rebuilt.
            this.pauseCurrentJob();
            
            String totalFileCount = "0";
            String alreadyDownloadCount = "0";
            DownloadJob.UpdateStatus updatingStatus = DownloadJob.UpdateStatus.NOTUPDATE;
            // When a list was given, the file was just written, so this branch is taken exactly as
            // the one above was.
            if ((newDownloadFileList != null && newDownloadFileList.size() != 0) || newFile.exists()) {
                if (newDownloadFileList != null && newDownloadFileList.size() > 0) {
                    // A fresh update takes its total from DownloadJob.doPreworkByUuid and starts
                    // its downloaded count at "0".
                    totalFileCount = "" + DownloadJob.doPreworkByUuid(jobId);
                } else {
                    // A resumed update keeps the counts the queue already holds.
                    totalFileCount = jobMap.get("totalFileCount");
                    alreadyDownloadCount = jobMap.get("alreadyDownloadCount");
                }
                updatingStatus = DownloadJob.UpdateStatus.UPDATING;
            } else {
                // A plain resume counts the entries of the current JobList.txt as its total.
                String listfilePath = DownloadManager.downloadTargetDirectory + "/" + jobId + "/JobList.txt";
                totalFileCount = "" + (new ListFileHandler()).readMapFromFile(listfilePath).size();
                alreadyDownloadCount = jobMap.get("alreadyDownloadCount");
            }

            ArrayMap<String, String> updateJobMap = new ArrayMap<>();
            updateJobMap.put("status", DownloadJob.Status.DOWNLOADING.toString());
            updateJobMap.put("updating", updatingStatus.toString());
            updateJobMap.put("totalFileCount", totalFileCount);
            updateJobMap.put("alreadyDownloadCount", alreadyDownloadCount);
            DownloadQueue.getQueue().updateGroupAttributesByUuid(jobId, updateJobMap);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }

        // The job object is built only after the queue says DOWNLOADING, and its total size is set
        // before startDownload.
        this.downloadJob = new DownloadJob(this.context, jobId);
        this.downloadJob.setTotalFileSize(size);
        this.downloadJob.startDownload();

        return jobId;
    }

    /**
     * Acts only if the running job's id matches, ignoring case; the queue entry's status is left
     * as it was.
     */
    public boolean pauseWithJobId(String jobId) {
        if (this.downloadJob == null) {
            return false;
        } else if (this.downloadJob.getJobId().equalsIgnoreCase(jobId)) {
            this.downloadJob.pauseDownload();
            this.downloadJob = null;

            return true;
        }
        return false;
    }

    /**
     * Stops the running job, then marks every DOWNLOADING entry in the queue as PAUSE. Read or
     * update errors are only printed, and the result is always true.
     */
    public boolean pauseAllJob() {
        if (this.downloadJob != null) {
            this.downloadJob.pauseDownload();
            this.downloadJob = null;
        }

        ArrayList<ArrayMap<String, String>> list = new ArrayList<>();
        try {
            list = this.getJobList();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        
        for (ArrayMap<String, String> map : list) {
            if (map.get("status").equalsIgnoreCase(DownloadJob.Status.DOWNLOADING.toString())) {
                ArrayMap<String, String> jobmap = new ArrayMap<>();
                jobmap.put("status", DownloadJob.Status.PAUSE.toString());
                try {
                    DownloadQueue.getQueue().updateGroupAttributesByUuid(map.get("id"), jobmap);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
    
    public void pauseCurrentJob() {
        if (this.downloadJob != null) {
            this.pauseWithJobId(this.downloadJob.getJobId());
        }
    }

    public boolean removeWithJobId(String jobId) {
        return this.doRemoveJob(jobId);
    }

    /**
     * Results of the single removals are discarded, so true is returned even when some jobs were
     * only reset or not found.
     */
    public boolean removeBatchJobWithIds(ArrayList<String> jobIds) {
        for (String id : jobIds) {
            removeWithJobId(id);
        }
        
        return true;
    }

    /**
     * Empties the in-memory queue without saving it, applies DirectoryDeleteHandler.deleteSubFile
     * to the download folder, and returns the mkdirs result, which is false if the folder still
     * exists.
     */
    public boolean removeAllJob() {
        if (this.downloadJob != null) {
            this.downloadJob.pauseDownload();
            this.downloadJob = null;
        }
        
        DownloadQueue.getQueue().resetTotalJob();

        File directoryFile = new File(DownloadManager.downloadTargetDirectory);
        DirectoryDeleteHandler.deleteSubFile(directoryFile);
        return directoryFile.mkdirs();
    }

    /**
     * The map is empty when no job is running.
     */
    public ArrayMap<String, String> getCurrentProgress() {
        ArrayMap<String, String> progressMap = new ArrayMap<>();
        if (this.downloadJob != null) {
            progressMap.put("uuid", this.downloadJob.getJobId());
            progressMap.put("progress", this.downloadJob.getLastProgress() + "");
        }
        return progressMap;
    }

    /**
     * Returns false for an unknown id. A job in the middle of an update only has the update
     * cancelled and stays queued, which also returns false; any other job is removed from the
     * queue and from DownloadJob, returning true.
     */
    private boolean doRemoveJob(String jobId) {
        try {
            ArrayMap<String, String> jobMap = DownloadQueue.getQueue().getJobByUuid(jobId);
            if (jobMap == null) {
                return false;
            }
            
            if (this.downloadJob != null && this.downloadJob.getJobId().equalsIgnoreCase(jobId)) {
                this.pauseWithJobId(jobId);
            }
            String updateStatus = jobMap.get("updating");
            if (updateStatus.equalsIgnoreCase(DownloadJob.UpdateStatus.UPDATING.toString())) {
                return this.deleteUnupdateJob(jobId);
            } else {
                return this.deleteUncompleteJob(jobId);
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The job is marked UNUSE, then removed from the queue and handed to DownloadJob.removeJob.
     */
    private boolean deleteUncompleteJob(String jobId) throws IOException, JSONException {
        ArrayMap<String, String> jobMap = new ArrayMap<>();
        jobMap.put("status", DownloadJob.Status.UNUSE.toString());

        DownloadQueue.getQueue().updateGroupAttributesByUuid(jobId, jobMap);
        DownloadQueue.getQueue().removeJob(jobId);
        DownloadJob.removeJob(jobId);

        return true;
    }

    /**
     * After DownloadJob.didCancelUpdate, the entry goes back to UPDATE with a downloaded count of
     * 0 and NOTUPDATE. It returns false because the job itself is kept.
     */
    private boolean deleteUnupdateJob(String jobId) throws IOException, JSONException {
        DownloadJob.didCancelUpdate(jobId);
        ArrayMap<String, String> jobMap = new ArrayMap<>();
        jobMap.put("status", DownloadJob.Status.UPDATE.toString());
        jobMap.put("alreadyDownloadCount", "0");
        jobMap.put("updating", DownloadJob.UpdateStatus.NOTUPDATE.toString());
        DownloadQueue.getQueue().updateGroupAttributesByUuid(jobId, jobMap);

        return false;
    }

    /**
     * Reads the job from the "jobId" extra and the downloaded count from "alreadyDownloadCount",
     * with 0 when that extra is missing. The job is marked READY at progress 100, stamped with the
     * current time in milliseconds, and downloadJob is cleared.
     */
    public void didDownloadComplete(Intent intent) {
        this.downloadJob = null;
        ArrayMap<String, String> resultMap = new ArrayMap<>();
        resultMap.put("status", DownloadJob.Status.READY.toString());
        resultMap.put("progress", "100");
        resultMap.put("createDateTime", Calendar.getInstance().getTimeInMillis() + "");
        resultMap.put("updating", DownloadJob.UpdateStatus.NOTUPDATE.toString());
        resultMap.put("alreadyDownloadCount", intent.getIntExtra("alreadyDownloadCount", 0) + "");

        try {
            DownloadQueue.getQueue().updateGroupAttributesByUuid(intent.getStringExtra("jobId"), resultMap);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops if the job list cannot be read; a job whose file list cannot be read is skipped.
     */
    public void deleteAllDecryptFile() {
        ArrayList<String> jobIds = new ArrayList<>();
        try {
            ArrayList<ArrayMap<String, String>> jobLists = this.getJobList();
            for (int i = 0; i < jobLists.size(); i++) {
                String id = jobLists.get(i).get("id");
                jobIds.add(id);
            }
            this.deleteDecryptFileByIds(jobIds);
        } catch (IOException | JSONException e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Files listed in a job's JobList.txt with a ".enc" key have a decrypted copy under the job's
     * "available" folder without that suffix. For example, key "docs/a.pdf.enc" of job X deletes
     * "<dir>/X/available/docs/a.pdf" if it exists. Keys without ".enc" and keys with a ".."
     * segment are skipped, and an unreadable list skips only that job.
     */
    public void deleteDecryptFileByIds(ArrayList<String> jobIds) {
        if (jobIds == null || jobIds.size() == 0) {
            return;
        }
        for (int i = 0; i < jobIds.size(); i++) {
            String listFilePath = String.format("%s/%s/%s", DownloadManager.downloadTargetDirectory, jobIds.get(i),
                    "JobList.txt");
            ArrayMap<String, ArrayMap<String, String>> newDownloadFilesList;
            try {
                newDownloadFilesList = (new ListFileHandler()).readMapFromFile(listFilePath);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                continue;
            }
            
            for (Map.Entry<String, ArrayMap<String, String>> arrayMapEntry : newDownloadFilesList.entrySet()) {
                String key = arrayMapEntry.getKey();
                if (!isWithinJobDirectory(key)) {
                    continue;
                }
                String deleteFilePath = String.format("%s/%s/%s/%s", DownloadManager.downloadTargetDirectory,
                        jobIds.get(i), "available", key);
                if (deleteFilePath.endsWith(".enc")) {
                    // Only the suffix is removed, so "a.enc.b.enc" becomes "a.enc.b".
                    deleteFilePath = deleteFilePath.substring(0, deleteFilePath.length() - 4);
                    File file = new File(deleteFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Unregisters the receiver when the manager is collected; the IllegalArgumentException caught
     * here is what unregisterReceiver throws for a receiver that is no longer registered.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (this.honguActivityEventReceiver != null) {
                this.context.unregisterReceiver(this.honguActivityEventReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.finalize();
    }

    /**
     * Deletes the temp download directory and recreates it empty
     */
    public void deleteTempFile() {
        // Get SD Card
        String tempFile = sdCardRoot + filePath;
        File tmp = new File(tempFile);

        deleteAll(tmp);

        try {
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
        } catch (Exception e) {
            Log.d("creating dir error", e.toString());
        }

        Log.d("delete temp file", "success");
    }

    /**
     * Delete All file
     *
     * @param file The file
     */
    private void deleteAll(File file) {

        // File or directory does not exist
        if (!file.exists())
            return;

        // Delete the file
        if (file.isFile()) {
            file.delete();
            return;
        }

        // List the directory's children
        File files[] = file.listFiles();

        // Recursively delete files in a directory
        if (files != null) {
            // Children go first because File.delete does not remove a directory that still has
            // entries.
            for (int i = 0; i < files.length; i++)
                deleteAll(files[i]);
        }

        // Delete a directory
        file.delete();
    }

    /**
     * The key of a file of the page's list in a job: spaces become underscores, so "a b.pdf" is
     * stored as "a_b.pdf", and encrypted files (metadata encrypt > 0) get ".enc" appended;
     * deleteDecryptFileByIds removes the suffix again.
     */
    private static String jobRelativePath(ArrayMap<String, String> downloadFileMap) throws JSONException {
        // getString returns a number as text, so "encrypt": 1 gives "1"; the value must parse as
        // an integer.
        String encrypt = new JSONObject(downloadFileMap.get("metadata")).getString("encrypt");
        String relativePath = downloadFileMap.get("relative_path").replace(" ", "_");
        return Integer.parseInt(encrypt) > 0 ? relativePath + ".enc" : relativePath;
    }

    /**
     * A null path counts as inside. The path is split on both "/" and "\", and only a segment that
     * is exactly ".." fails, so "a/../b" and "a\..\b" are refused while "a..b/c" passes.
     */
    private static boolean isWithinJobDirectory(String relativePath) {
        if (relativePath == null) {
            return true;
        }
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The field is not cleared, so a second call, or finalize after it, raises
     * IllegalArgumentException, which is caught and printed.
     */
    public void unRegister() {
        try {
            if (this.honguActivityEventReceiver != null) {
                this.context.unregisterReceiver(this.honguActivityEventReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
