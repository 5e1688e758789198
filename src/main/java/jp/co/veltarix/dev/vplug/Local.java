/*
 * Wraps a FileAccess for one named internal file, offering key-value saves into a JSON object,
 * whole-text saves, and reads as a single value, raw text or a JSON array.
 */
package jp.co.veltarix.dev.vplug;

import android.content.Context;

import org.json.JSONArray;

public class Local {
    static String filename_key = "LocalFile";

    private FileAccess file_ = null;
    public FileAccess getFile() {return file_;}

    public Local(Context context, String file_name) {
        file_ = new FileAccess(context, file_name);
    }

    public void save(String key, String value) {
        getFile().saveJson(key, value);
    }

    /**
     * Replaces the whole file, including any JSON object that save(key, value) built up.
     */
    public void save(String value) {
        getFile().saveText(value);
    }

    public String read(String key) {
        return getFile().readJson(key);
    }

    public String readText() {
        return getFile().readText();
    }

    public JSONArray read() {
        return getFile().readJsonAll();
    }
}
