/*
 * Keeps debug settings in one internal file named by the key given to the constructor, passing
 * every call on to a FileAccess. save replaces the whole file text, while set updates one key in
 * the JSON object stored there.
 */
package jp.co.veltarix.dev.vplug;

import android.content.Context;

import org.json.JSONArray;

public class DebugSetting {

    private FileAccess file_ = null;
    public FileAccess getFile() {return file_;}

    public DebugSetting(Context context, String key) {
        file_ = new FileAccess(context, key);
    }

    public void save(String value) {
        App.Log.d("DebugSetting", value);
        getFile().saveText(value);
    }

    public void set(String key, String value) {
        // Reads the existing JSON object, sets this key and writes the object back, so other keys
        // are kept.
        getFile().saveJson(key, value);
    }

    public String get(String key) {
        return read(key);
    }

    public String read(String key) {
        return getFile().readJson(key);
    }


    public String read(String key, String type) {
        // Reads key as a nested object and returns its type field, or "" if either level is
        // missing.
        return getFile().readJson(key, type);
    }

    public JSONArray readJsonAll() {
        return getFile().readJsonAll();
    }

    public boolean exists() {
        return getFile().exists();
    }

    public boolean delete() {
        return getFile().delete();
    }
}
