/*
 * Reads and writes whole text files in the app's internal files directory, and builds key-value
 * storage on top of that by parsing the file as a JSON object each time. Each JSON read or write
 * goes through readText and saveText, so every update rewrites the whole file. Missing files,
 * unreadable content and parse errors yield empty defaults instead of exceptions.
 */
package jp.co.veltarix.dev.vplug;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileAccess {
    private String filename_ = "";
    private Context context_ = null;

	public FileAccess(Context context) {
		// The default file name is read from the string resource "VplugFile", so App.config must
		// be set before this constructor runs.
		this(context, App.getConfig("VplugFile"));
	}

	public FileAccess(Context context, final String filename) {
        context_ = context;
        filename_ = filename;
	}

    public String getRootPath() {
        return context_.getFilesDir().getAbsolutePath();
    }

    public boolean exists() {
        // Builds the same path that openFileInput and openFileOutput use for this name.
        String path = context_.getFilesDir() + "/" + filename_;
        File file = new File(path);
        return file.exists();
    }

    public boolean delete() {
        boolean result = false;
        try {
            // deleteFile returns false when the file does not exist.
            result = context_.deleteFile(filename_);
        }
        catch(Exception e) {
        }
        return result;
    }


    public String readText() {
        String result = "";
        // 拡張子.jsonで指定があれば空のJSONを初期値にしておく
        if(filename_.endsWith(".json") == true) {
            result = "{}";
        }
        if(!exists()) {
            return result;
        }

        String key = filename_;
        try {
            FileInputStream fis = context_.openFileInput(key);
            StringBuilder ret = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            char[] buffer = new char[4096];
            // read returns -1 at end of stream, which ends the loop; a full buffer holds 4096
            // characters.
            for (int n; (n = bufferedReader.read(buffer)) > 0; ) {
                ret.append(buffer, 0, n);
            }
            bufferedReader.close();
            result = ret.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean saveText(String text) {
        try {
            // MODE_PRIVATE replaces any existing content, so each call overwrites the file rather
            // than appending.
            FileOutputStream fos = context_.openFileOutput(filename_, Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.append(text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }



    /**
     * Read, update, write: content that is missing or not a JSON object is replaced by a new
     * object holding only this key, and the value is always stored as a string.
     */
    public void saveJson(String key, String value) {
        String text = this.readText();
        JSONObject result;
        try {
            result = new JSONObject(text);
        }
        catch(Exception e) {
            result = new JSONObject();
        }
        try {
            result.put(key, value);
        }
        catch(Exception e) {
        }
        this.saveText(result.toString());
    }

    /**
     * Returns "" when the file is not a JSON object or the key is absent.
     */
    public String readJson(String key) {
        String result = "";
        String text = this.readText();
        try {
            JSONObject list = new JSONObject(text);
            if(list.has(key)) {
                result = list.getString(key);
            }
        }
        catch(Exception e) {
        }
        return result;
    }

    public String readJson(String key, String type) {
        String result = "";
        String text = this.readText();
        JSONObject list;
        try {
            list = new JSONObject(text);
        }
        catch(Exception e) {
            return result;
        }

        if(list.has(key)) {
            try {
                JSONObject return_type = list.getJSONObject(key);
                if(return_type.has(type)) {
                    result = return_type.getString(type);
                }
            }
            catch(Exception e) {
            }
        }
        return result;
    }

    /**
     * Expects a top-level JSON array; a missing ".json" file reads as "{}", which is not an array,
     * and so gives an empty array.
     */
    public JSONArray readJsonAll() {
        JSONArray result = new JSONArray();
        String text = this.readText();
        try {
            result = new JSONArray(text);
        }
        catch(Exception e) {
            result = new JSONArray();
        }
        return result;
    }

}
