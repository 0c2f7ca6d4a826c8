package tw.net.renneno.hongu.general.downloadcenter.Utils;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between the page's JSON and the string maps the download center keeps.
 */
public class JSONHandler {
    /**
     * Each object becomes a map of its keys and their values as strings; a nested object, such as
     * "metadata", is kept as its JSON text.
     */
    public static ArrayList<ArrayMap<String, String>> JSONArrayToMapList(JSONArray array) throws JSONException {
        ArrayList<ArrayMap<String, String>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ArrayMap<String, String> map = new ArrayMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Numbers and booleans are stored as their text, so 3 becomes "3".
                map.put(key, object.get(key).toString());
            }
            list.add(map);
        }
        return list;
    }

    public static JSONArray ArrayListToJSONArray(ArrayList<ArrayMap<String, String>> list) {
        JSONArray array = new JSONArray();
        for (ArrayMap<String, String> map : list) {
            array.put(ArrayMapToJSONObject(map));
        }
        return array;
    }

    public static ArrayList<String> JSONArrayToStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each element is stored in its string form.
            list.add(array.optString(i));
        }
        return list;
    }

    public static JSONObject ArrayMapToJSONObject(ArrayMap<String, String> map) {
        // Every value is written as a JSON string, so a nested object kept as text comes back as a
        // string, not an object.
        return new JSONObject(map);
    }
}
