/*
 * Keeps the download jobs in one process-wide static list, each job a string map with id, counts,
 * progress, size, status and updating flag. The list is loaded from totalList.txt under
 * DownloadManager.downloadTargetDirectory when the single instance is first built. Changes stay in
 * memory until saveTotalJobToFile writes them back. Public methods synchronize on that one
 * instance, but getTotalFileContent and getJobByUuid hand out the live list and maps. Jobs are
 * matched by id ignoring case, and new jobs are placed before the first finished one.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

import tw.net.renneno.hongu.general.downloadcenter.Utils.ListFileHandler;

public class DownloadQueue {
    private static DownloadQueue currentQueue;
    private static String queuePath;
    /**
     * Static, so it is shared by every caller and only swapped out by resetTotalJob.
     */
    private static ArrayList<ArrayMap<String, String>> jobTotalList;

    public static DownloadQueue getQueue() {
        if (DownloadQueue.currentQueue == null) {
            DownloadQueue.currentQueue = new DownloadQueue();
        }
        return DownloadQueue.currentQueue;
    }

    private DownloadQueue() {
        // The path is fixed here, so a later change to downloadTargetDirectory does not move the
        // queue file.
        DownloadQueue.queuePath = DownloadManager.downloadTargetDirectory + "/totalList.txt";
        try {
            DownloadQueue.jobTotalList = (new ListFileHandler()).readListFromFile(DownloadQueue.queuePath);
        } catch (IOException | JSONException e) {
            // Any read failure, including a missing file, starts the queue empty.
            DownloadQueue.jobTotalList = new ArrayList<>();
        }
    }

    /**
     * New jobs start as WAITING with every count at 0. Statuses [DOWNLOADING, WAITING, READY] give
     * position 2, so the job goes ahead of the finished one. It returns false only when an
     * exception is caught.
     */
    public synchronized boolean addNewJob(String jobId, long jobSize) {
        try {
            ArrayMap<String, String> newJobMap = new ArrayMap<>();
            newJobMap.put("id", jobId);
            newJobMap.put("totalFileCount", "0");
            newJobMap.put("alreadyDownloadCount", "0");
            newJobMap.put("progress", "0");
            newJobMap.put("size", "" + jobSize);
            newJobMap.put("status", DownloadJob.Status.WAITING.toString());
            newJobMap.put("updating", DownloadJob.UpdateStatus.NOTUPDATE.toString());

            ArrayList<ArrayMap<String, String>> totalJobList = this.getTotalFileContent();
            int insertPosition = getInsertPosition(totalJobList);
            // For an empty list getInsertPosition already gives 0, so both branches place the job
            // first.
            if (totalJobList.size() == 0) {
                totalJobList.add(newJobMap);
            } else {
                totalJobList.add(insertPosition, newJobMap);
            }
            DownloadQueue.jobTotalList = totalJobList;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The live list itself is returned, so callers that change or iterate it do so outside this
     * lock.
     */
    public synchronized ArrayList<ArrayMap<String, String>> getTotalFileContent() throws IOException, JSONException {
        return DownloadQueue.jobTotalList;
    }

    /**
     * The only method that writes the queue back to totalList.txt.
     */
    public synchronized boolean saveTotalJobToFile() throws IOException, JSONException {
        return (new ListFileHandler()).writeListToFile(DownloadQueue.queuePath, DownloadQueue.jobTotalList);
    }

    public synchronized void resetTotalJob() {
        DownloadQueue.jobTotalList = new ArrayList<>();
    }

    /**
     * Copies each given key into the job's map, overwriting existing values and keeping the
     * others; an unknown id is ignored.
     */
    public synchronized void updateGroupAttributesByUuid(String jobId, ArrayMap<String, String> updateJobMap)
            throws IOException, JSONException {
        ArrayList<ArrayMap<String, String>> totalJobList = this.getTotalFileContent();
        int currentPosition = this.getCurrentPosition(jobId, totalJobList);
        if (currentPosition == -1) {
            return;
        }
        ArrayMap<String, String> jobMap = totalJobList.get(currentPosition);
        for (Map.Entry<String, String> arrayMapEntry : updateJobMap.entrySet()) {
            jobMap.put(arrayMapEntry.getKey(), arrayMapEntry.getValue());
        }
        totalJobList.set(currentPosition, jobMap);
        DownloadQueue.jobTotalList = totalJobList;
    }

    /**
     * Returns the live map, so changes through it reach the queue directly.
     */
    public synchronized ArrayMap<String, String> getJobByUuid(String jobId) throws IOException, JSONException {
        ArrayList<ArrayMap<String, String>> totalList = this.getTotalFileContent();
        for (ArrayMap<String, String> map : totalList) {
            if (map.get("id").equalsIgnoreCase(jobId)) {
                return map;
            }
        }
        return null;
    }

    public synchronized void removeJob(String jobId) throws IOException, JSONException {
        ArrayList<ArrayMap<String, String>> totalJobList = this.getTotalFileContent();
        int currentPosition = this.getCurrentPosition(jobId, totalJobList);
        if (currentPosition == -1) {
            return;
        }
        totalJobList.remove(currentPosition);
        DownloadQueue.jobTotalList = totalJobList;
    }

    /**
     * Sets every entry whose id matches one of jobIds, ignoring case, to UPDATE; ids with no match
     * are skipped, and the result is always true.
     */
    public synchronized boolean updateStatusToUpdate(ArrayList<String> jobIds) throws IOException, JSONException {
        ArrayList<ArrayMap<String, String>> totalJobList = this.getTotalFileContent();
        for (String id : jobIds) {
            for (ArrayMap<String, String> map : totalJobList) {
                if (map.get("id").equalsIgnoreCase(id)) {
                    int currentPosition = totalJobList.indexOf(map);
                    map.put("status", DownloadJob.Status.UPDATE.toString());
                    totalJobList.set(currentPosition, map);
                }
            }
        }
        DownloadQueue.jobTotalList = totalJobList;
        return true;
    }

    /**
     * Index of the first entry with that id ignoring case, or -1 when none matches.
     */
    private int getCurrentPosition(String id, ArrayList<ArrayMap<String, String>> totalJobList) {
        int i = -1;
        for (ArrayMap<String, String> map : totalJobList) {
            i++;
            if (map.get("id").equalsIgnoreCase(id)) {
                return i;
            }
        }
        return -1;
    }

    // Position of the first finished (READY/UNUSE) or status-less job, or the end of the list
    private int getInsertPosition(ArrayList<ArrayMap<String, String>> totalJobList) {
        // Example: statuses [WAITING, PAUSE, READY, WAITING] give 2, and a list holding no
        // finished job gives its size.
        int i = 0;
        for (ArrayMap<String, String> map : totalJobList) {
            if (map.get("status") != null
                    && !(map.get("status").equalsIgnoreCase(DownloadJob.Status.READY.toString())
                            || map.get("status").equalsIgnoreCase(DownloadJob.Status.UNUSE.toString()))) {
                i++;
                continue;
            }
            return i;
        }
        return totalJobList.size();
    }
}
