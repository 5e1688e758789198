package jp.co.veltarix.dev.vplug;

import android.net.Uri;
import android.util.Base64;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VplugManager {
    private Uri uri = null;
    private String path = null;
    private String scheme = null;
    private String controller = null;
    private String action = null;
    /**
     * extract never assigns this field, so description prints it as the empty string set by init.
     */
    private String data = null;  // 実際に渡された文字列
    private JSONObject json = null;  // JSONにした場合

    public VplugManager(Uri uri_) {
        init(uri_);
    }
    public VplugManager(String uri_) {
        init(Uri.parse(uri_));
    }


    private void init(Uri _uri) {
        path = "";
        scheme = "";
        controller = "";
        action = "";
        data = "";
        json = new JSONObject();
        extract(_uri);
    }

    // vplugのURLの内容を出力する
    public String description() {
        String result = "";
        result += String.format("scheme:%s\n", scheme);
        result += String.format("controller:%s\n", controller);
        result += String.format("action:%s\n", action);
        result += String.format("data:%s\n", data);
        result += String.format("json:%s\n", json.toString());
        return result;
    }

    // VplugのURLを分析する
    public void extract(Uri _uri) {
        String uri = _uri.toString();
        this.uri = _uri;

        scheme = _uri.getScheme();
        // Removes the prefix wherever it appears, so the first path segment is the controller and
        // the rest, which Base64 may fill with '/', is the encoded JSON.
        path = uri.replaceAll("vplug://", "");
        App.Log.d("vplug", uri);

        String[] array = path.split("/", 2);
        String controller_ = array[0];
        String json_string = array.length > 1 ? array[1] : "";

        // For any other scheme the controller stays "" and the parameters stay an empty object.
        if (scheme.equals("vplug")) {
            controller = controller_;

            try {
                // JSON文字列をデコードする
                byte[] json_byte = Base64.decode(json_string, Base64.DEFAULT);
                // Bytes are turned into text with the platform default charset; any decode or
                // parse exception is swallowed, leaving json as the empty object from init.
                String json_string_org = new String(json_byte);

                // JSON文字列をJSONObjectに変換
                json = new JSONObject(json_string_org);
            }
            catch (Exception e) {
            }
        }
        return;
    }

    // パラメータをJSON形式で取得
    public JSONObject getParamsDictionary() {
        if (json == null) {
            return null;
        }

        return json;
    }

    // パラメータをマップ形式で取得
    public HashMap<String, String> getParams() {
        HashMap<String, String> result = new HashMap<String, String>();
        // Reads from a copy, so the stored object is untouched. getString renders non-string
        // values as text, and any failure discards the entries collected so far and returns an
        // empty map.
        JSONObject json = getParamsJson();
        Iterator<String> iterator = json.keys();
        try {
            while (iterator.hasNext()) {
                String key = iterator.next();
                result.put(key, json.getString(key));
            }
        }
        catch (JSONException e) {
            App.Log.e("getParams error: " + e.getMessage());
            result = new HashMap<String, String>();
        }
        return result;
    }

    // パラメータをJSON形式で取得（複製を返す）
    public JSONObject getParamsJson() {
        JSONObject result = new JSONObject();

        // Serializing and re-parsing produces an independent object, so callers may modify the
        // result without affecting the stored parameters.
        String json_string = json.toString();
        if (json_string != null) {
            try {
                result = new JSONObject(json_string);
            }
            catch (JSONException e) {
                App.Log.e("getParamsJson error: " + e.getMessage());
                result = new JSONObject();
            }
        }
        return result;
    }

    // vplugスキームであるか
    public boolean isVplugScheme() {
        return scheme.equals("vplug");
    }
    public String getController() {
        return controller;
    }

    public void traceParams() {
        JSONObject json = getParamsDictionary();
        // Iterates the stored object itself and logs each value at error level.
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                App.Log.e(json.getString(key));
            }
            catch (JSONException e) {
                App.Log.d("traceParams", "Error: key = " + key + ", " + e.getMessage());
            }
        }
    }

    // 設定値の取得
    public String getParams(String name) {
        // Returns "" when the scheme is not vplug, the key is absent, or the value cannot be read
        // as a string.
        String value = "";
        if (isVplugScheme()) {
            if (json != null && json.has(name)) {
                try {
                    value = json.getString(name);
                }
                catch (Exception e) {
                }
            }
        }
        return value;
    }
}
