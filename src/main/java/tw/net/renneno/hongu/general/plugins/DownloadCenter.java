/*
 * Bridges script calls to the download subsystem. Each public method receives the call's JSON
 * arguments and callback, then moves its work onto the Cordova thread pool so the calling thread
 * returns at once. It gets the manager bound to the current activity, runs one job, queue,
 * storage-space or file-cleanup operation, and answers the callback with success or error. Several
 * methods wrap a failure reported by the manager as a JSON object with code 999 and a message,
 * while JSON parsing errors become a plain string error. The class keeps no state of its own; all
 * state sits behind the manager, the queue and the space manager.
 */
package tw.net.renneno.hongu.general.plugins;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.net.renneno.hongu.general.downloadcenter.DownloadManager;
import tw.net.renneno.hongu.general.downloadcenter.DownloadQueue;
import tw.net.renneno.hongu.general.downloadcenter.Utils.JSONHandler;
import tw.net.renneno.hongu.general.downloadcenter.Utils.SpaceManager;

public class DownloadCenter extends HonguPluginBase {
    /**
     * Adds one job built from the first argument, a JSON array converted into a list of maps, and
     * replies with the new job's id or with the manager's message.
     */
    public void addJob(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                    String id = dlManager.addJob(JSONHandler.JSONArrayToMapList(args.getJSONArray(0)));
                    JSONObject result = new JSONObject();
                    // The manager's string counts as a job id only when it has 33 or more
                    // characters. A shorter return, for example a 12-character text, is treated as
                    // an error message and sent back under code 999.
                    if(id.length()>32) {
                        result.put("id",id);
                        callbackContext.success(result);
                    }else {
                        result.put("code", 999);
                        result.put("message",id);
                        callbackContext.error(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    /**
     * Replies with the manager's job list, converted by JSONHandler into one JSON array; the
     * arguments are not read.
     */
    public void getJobsList(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                    ArrayList<ArrayMap<String,String>> joblist = dlManager.getJobList();
                    callbackContext.success(JSONHandler.ArrayListToJSONArray(joblist));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("getJobsList JSONException");
                }
            }
        });
    }

    /**
     * Expects the job id at position 0 and, at position 1, an array turned into a map list that
     * goes to startWithJobIdAndNewPath. Only the exact string "error" from the manager counts as
     * failure; any other value is success, and both replies carry the id.
     */
    public void startJob(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                    String id = args.getString(0);
                    String started = dlManager.startWithJobIdAndNewPath(id, JSONHandler.JSONArrayToMapList(args.getJSONArray(1)));
                    JSONObject result = new JSONObject();
                    result.put("id",id);
                    if(started.equals("error")) {
                        callbackContext.error(result);
                    }else{
                        callbackContext.success(result);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }

            }
        });
    }

    /**
     * Pauses the job whose id is the first argument. A false result, which the message ties to a
     * wrong id or a job that is not downloading, becomes a code 999 error.
     */
    public void pauseJob(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String id = args.getString(0);
                    DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                    boolean isPaused = dlManager.pauseWithJobId(id);
                    JSONObject result = new JSONObject();
                    if(isPaused){
                        result.put("id",id);
                        callbackContext.success(result);
                    }else{
                        result.put("code",999);
                        result.put("message","error: id wrong or not downloading");
                        callbackContext.error(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    /**
     * Removes one job by id. Any false result gets the same generic code 999 message, whatever the
     * cause.
     */
    public void removeJob(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String id = args.getString(0);
                    DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                    boolean isDelete = dlManager.removeWithJobId(id);
                    JSONObject result = new JSONObject();
                    if(isDelete){
                        result.put("id",id);
                        callbackContext.success(result);
                    }else{
                        result.put("code",999);
                        result.put("message","default error: Exception throw");
                        callbackContext.error(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    /**
     * Clears every job. Only the building of the failure reply sits inside the try block, because
     * the manager call here throws no checked exception; a successful reply carries no payload.
     */
    public void removeAll(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                boolean isRemoveAll = dlManager.removeAllJob();
                if (isRemoveAll) {
                    callbackContext.success();
                } else {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("code", 999);
                        result.put("message", "default error");
                        callbackContext.error(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("JSONException");
                    }
                }
            }
        });
    }
    /**
     * Unlike markJobsStatusToUpdate, this reads the ids straight from the top-level argument
     * array, so the caller passes the ids as separate arguments and not as one nested array. The
     * batch call returns a single boolean for the whole set.
     */
    public void removeBatchJob(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> ids = JSONHandler.JSONArrayToStringList(args);
                    DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                    boolean isRemoveAll = dlManager.removeBatchJobWithIds(ids);
                    if (isRemoveAll) {
                        callbackContext.success();
                    } else {
                        JSONObject result = new JSONObject();
                        result.put("code", 999);
                        result.put("message", "default error");
                        callbackContext.error(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }


    /**
     * Reports total, free and used storage in one object. The space manager is looked up again for
     * each read, and the total is read twice: once for the reply and once for the check.
     */
    public void getDeviceSizeInfo(final JSONArray args, final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject();
                    response.put("fullSize", SpaceManager.getManager(cordova.getActivity()).getTotalSpace());//get full space
                    response.put("freeSize", SpaceManager.getManager(cordova.getActivity()).getRemainderSpace());//get remainder space
                    response.put("usageSize", SpaceManager.getManager(cordova.getActivity()).getUsageSpace());//get usage space

                    // A total of zero or less counts as a failed lookup, so the response already
                    // filled in is dropped and a plain string error is sent instead.
                    if (SpaceManager.getManager(cordova.getActivity()).getTotalSpace() > 0) {
                        callbackContext.success(response);
                    } else {
                        callbackContext.error("GetTotalSpace error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    /**
     * Marks the jobs whose ids are in the nested array at position 0 as needing an update in the
     * shared queue.
     */
    public void markJobsStatusToUpdate(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> jobIds = JSONHandler.JSONArrayToStringList(args.getJSONArray(0));
                    // The returned manager is not kept; the call is made only so that the manager
                    // lookup happens before the shared queue is fetched.
                    DownloadManager.getManager(cordova.getActivity());
                    DownloadQueue.getQueue().updateStatusToUpdate(jobIds);
                    callbackContext.success();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    /**
     * Sends the manager's current progress map as a JSON object. A null or empty map gives an
     * error with an empty message, so the message alone does not tell "no progress" apart from a
     * failed read.
     */
    public void getCurrentProgress(final JSONArray args, final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                ArrayMap<String,String> progress = dlManager.getCurrentProgress();
                if(progress!=null&&progress.size()>0){
                    JSONObject obj = JSONHandler.ArrayMapToJSONObject(progress);
                    callbackContext.success(obj);
                }else{
                    callbackContext.error("");
                }
            }
        });
    }

    /**
     * Takes the ids from the top-level argument array and asks the manager to delete their
     * decrypted files. The manager's outcome is not checked, so success is reported whenever the
     * call returns.
     */
    public void deleteDecryptFileByIds(final JSONArray args,final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> ids = JSONHandler.JSONArrayToStringList(args);
                DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                dlManager.deleteDecryptFileByIds(ids);
                callbackContext.success();
            }
        });
    }
    /**
     * Deletes all decrypted files through the manager and reports success unless an unchecked
     * exception escapes.
     */
    public void deleteAllDecryptFile(final JSONArray args,final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                dlManager.deleteAllDecryptFile();
                callbackContext.success();
            }
        });
    }
    /**
     * Deletes the manager's temporary files and reports success without checking any outcome.
     */
    public void deleteAllTempFiles(final JSONArray args,final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager dlManager = DownloadManager.getManager(cordova.getActivity());
                dlManager.deleteTempFile();
                callbackContext.success();
            }
        });
    }
}
