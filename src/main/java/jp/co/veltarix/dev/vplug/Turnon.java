/*
 * Wraps a FileAccess bound to one settings file, and every method delegates to it. Reads return
 * strings or a JSONArray straight from FileAccess, and save logs the text before overwriting the
 * file.
 */
package jp.co.veltarix.dev.vplug;

import android.content.Context;

import org.json.JSONArray;

public class Turnon {

    // 設定データ
    private FileAccess file_;

    // コンストラクタ
    public Turnon(Context context, String path) {
        // データファイルの取得
        file_ = new FileAccess(context, path);
    }

    // 設定データファイルの取得
    public FileAccess getFile() {
        return file_;
    }

    // 設定ファイルの全内容を取得
    public String readText() {
        return getFile().readText();
    }
    // テキストファイルに書き込む
    public void save(String text) {
        App.Log.d("turnon", text);
        getFile().saveText(text);
    }

    // jsonデータの読み込み
    public String read(String jsonKey) {
        return getFile().readJson(jsonKey);
    }
    public String read(String jsonKey1, String jsonKey2) {
        return getFile().readJson(jsonKey1, jsonKey2);
    }

    public JSONArray readJsonAll() {
        return getFile().readJsonAll();
    }


    // urlの取得
    public String getUrl(String name) {
        // Passes "urls" and the given name as the two keys to readJson; for example,
        // getUrl("purchase") uses the keys "urls" and "purchase".
        return read("urls", name);
    }

    // 設定ファイルの存在チェック
    public boolean exists() {
        return getFile().exists();
    }

    // 設定ファイルを削除
    public boolean delete() {
        return getFile().delete();
    }
}
