/*
 * Keeps a running list of the files the user picked for upload, read from the activity's
 * fileUploadUri array. The list is held as a JSON array of descriptive entries plus a parallel
 * list of their URIs. getFileList appends newly picked files, removeFile drops one position from
 * both lists, and both return the current array. removeAll discards both lists.
 */
package tw.net.renneno.hongu.general.plugins;

import android.net.Uri;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.MediaType;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.net.renneno.hongu.general.HonguActivity;

public class FileListService extends HonguPluginBase {

    /**
     * The entry at position i describes the URI at FILES_URI position i. FILES_URI is static and
     * so shared by all instances, while FILES belongs to one instance; both are created together
     * when FILES is null.
     */
    private JSONArray FILES;
    public static ArrayList<Uri> FILES_URI;

    public void getFileList(JSONArray args, CallbackContext callbackContext) throws JSONException {
        HonguActivity activity = (HonguActivity) cordova.getActivity();

        if(FILES==null) {
            FILES = new JSONArray();
            FILES_URI = new ArrayList<>();
        }

        // Indexes continue from the current count and start at 1. With two entries, the next new
        // file gets index 3 and is stored at position 2, the end of the array.
        int j=FILES.length();
        try {
            if(activity.fileUploadUri!=null) {
                for (int i = 0; i < activity.fileUploadUri.length; i++) {
                    JSONObject file = new JSONObject();
                    String fileName = HonguActivity.getPath(activity.fileUploadUri[i]);
                    File newFile = new File(fileName);
                    String guessedType = URLConnection.guessContentTypeFromName(fileName);
                    // When the name gives no known type, the type falls back to
                    // application/octet-stream.
                    MediaType mediaType = MediaType.parse(guessedType != null ? guessedType : "application/octet-stream");
                    Date dateObj = new Date();
                    String date = dateObj.toLocaleString();
                    // A file whose encoded path is already listed is skipped, so picking the same
                    // file twice adds it only once.
                    if(!comparisonQueue(activity.fileUploadUri[i])) {
                        file.put("index", ++j);
                        file.put("img", "");
                        file.put("fileName", newFile.getName());
                        file.put("date", date);
                        file.put("size", newFile.length());
                        file.put("type", mediaType);
                        file.put("file", newFile);
                        this.FILES.put(j - 1, file);
                        this.FILES_URI.add(activity.fileUploadUri[i]);
                    }
                }
            }
            callbackContext.success(FILES);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.toString());
        }
    }
    private boolean comparisonQueue(Uri uri){
        // Skip URIs that are already queued
        for (int i = 0;i<FILES_URI.size();i++){
            if(uri.getEncodedPath().equals(FILES_URI.get(i).getEncodedPath())) return true;
        }
        return false;
    }

    public void removeFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The argument is a 0-based array position, not the 1-based index field. Removing from
        // both lists keeps them aligned; the index fields of the entries after it are left as they
        // were.
        String index = args.getString(0);

        if(FILES==null) {
            FILES = new JSONArray();
            FILES_URI = new ArrayList<>();
        }

        try {
            this.FILES.remove(Integer.parseInt(index));
            this.FILES_URI.remove(Integer.parseInt(index));
            callbackContext.success(FILES);
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    public void removeAll(JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            // Both lists are dropped; the next getFileList or removeFile call rebuilds them empty.
            this.FILES = null;
            this.FILES_URI = null;
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }
}
