/*
 * Stores download records as one-line JSON text and reads them back: a list of string maps as a
 * JSON array, or a keyed map of string maps as a JSON object. Every method is synchronized on the
 * handler, so reads and writes through one instance do not interleave. Readers parse only the
 * first line, which is all the writers produce, since compact JSON output escapes line breaks.
 * Writers replace the whole file and first create DownloadManager.downloadTargetDirectory,
 * whatever directory fileName names.
 */
package tw.net.renneno.hongu.general.downloadcenter.Utils;

import androidx.collection.ArrayMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.net.renneno.hongu.general.downloadcenter.DownloadManager;

/**
 * The class to read or write the contents in the file
 */
public class ListFileHandler {
    /**
     * Read a list of maps from the JSON array stored in the given file
     */
    public synchronized ArrayList<ArrayMap<String, String>> readListFromFile(String fileName) throws IOException, JSONException {
        ArrayList<ArrayMap<String, String>> list = new ArrayList<>();

        File file = new File(fileName);
        // A missing file yields an empty list rather than an error.
        if (!file.exists()) return list;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            InputStreamReader input = new InputStreamReader(fis);
            BufferedReader buff = new BufferedReader(input);

            String ln = buff.readLine();
            // An empty file has no first line and also yields an empty list.
            if (ln != null) {
                JSONArray array = new JSONArray(ln);
                list = JSONHandler.JSONArrayToMapList(array);
            } else {
                list = JSONHandler.JSONArrayToMapList(new JSONArray());
            }

            buff.close();

        } finally {
            // Closing the underlying stream here also covers a JSONException during parsing, when
            // buff.close above is skipped.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    public synchronized ArrayMap<String, ArrayMap<String, String>> readMapFromFile(String fileName) throws IOException, JSONException {
        ArrayMap<String, ArrayMap<String, String>> map = new ArrayMap<>();

        File file = new File(fileName);
        // As with the list reader, a missing file gives an empty map.
        if (!file.exists()) return map;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            InputStreamReader input = new InputStreamReader(fis);
            BufferedReader buff = new BufferedReader(input);

            String ln = buff.readLine();
            JSONObject object = new JSONObject(ln);

            Iterator<String> itr = object.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                ArrayMap<String, String> element = new ArrayMap<>();

                // Top-level entries whose value is not a JSON object are skipped, so the result
                // can hold fewer keys than the file.
                if (object.get(key) instanceof JSONObject) {
                    JSONObject json = (JSONObject) object.get(key);
                    Iterator<String> itr2 = json.keys();
                    while (itr2.hasNext()) {
                        String key2 = itr2.next();
                        // Inner values are read with getString and keyed by their field names.
                        element.put(key2, json.getString(key2));
                    }

                    map.put(key, element);
                }
            }

            fis.close();
            buff.close();

        } catch (NullPointerException e) {
            throw new IOException("NullPointerException");

        } finally {
            if (fis != null) fis.close();
        }

        return map;

    }

    /*************************
     * real record the data to the given file
     *************************/

    public synchronized boolean writeListToFile(String fileName, ArrayList<ArrayMap<String, String>> downloadInfo) throws IOException, JSONException {
        OutputStreamWriter output = null;
        try {
            File downloadTargetDirectory = new File(DownloadManager.downloadTargetDirectory);
            if (!downloadTargetDirectory.exists()) downloadTargetDirectory.mkdirs();
            File file = new File(fileName);
            if (!file.exists()) file.createNewFile();
            // FileOutputStream without append truncates the file, so the previous records are
            // replaced entirely.
            output = new OutputStreamWriter(new FileOutputStream(file));

            JSONArray array = new JSONArray();
            // Each map becomes one JSON object in list order; JSONObject.put drops any key whose
            // value is null.
            for (ArrayMap<String, String> data : downloadInfo) {
                JSONObject json = new JSONObject();
                for (Iterator<Map.Entry<String, String>> itr = data.entrySet().iterator(); itr.hasNext(); ) {
                    Map.Entry<String, String> entry = itr.next();
                    json.put(entry.getKey(), entry.getValue());
                }
                array.put(json);
            }
            output.write(array.toString());

        } finally {
            if (output != null) output.close();
        }

        // Always true when it returns; any failure arrives as an exception instead.
        return true;
    }

    public synchronized boolean writeListToFile(String fileName, ArrayMap<String, ArrayMap<String, String>> downloadInfo) throws IOException, JSONException {
        OutputStreamWriter output = null;
        try {
            File downloadTargetDirectory = new File(DownloadManager.downloadTargetDirectory);
            if (!downloadTargetDirectory.exists()) downloadTargetDirectory.mkdirs();
            File file = new File(fileName);
            if (!file.exists()) file.createNewFile();
            output = new OutputStreamWriter(new FileOutputStream(file));

            // Produces the layout readMapFromFile expects: outer keys mapped to objects of string
            // fields.
            JSONObject object = new JSONObject();
            for (Iterator<Map.Entry<String, ArrayMap<String, String>>> itr = downloadInfo.entrySet().iterator(); itr.hasNext(); ) {
                Map.Entry<String, ArrayMap<String, String>> entry = itr.next();
                JSONObject json = new JSONObject();
                for (Iterator<Map.Entry<String, String>> itr2 = entry.getValue().entrySet().iterator(); itr2.hasNext(); ) {
                    Map.Entry<String, String> entry2 = itr2.next();
                    json.put(entry2.getKey(), entry2.getValue());
                }
                object.put(entry.getKey(), json);
            }
            output.write(object.toString());

        } finally {
            if (output != null) output.close();
        }

        return true;

    }
}
