/*
 * Holds one int error code made of bit flags plus a caution JSON object. The low bits name the
 * failed stage (turnon, user creation, user info, purchase, transfer) and bits 16–19 name the
 * cause. getMessage and showDialog each take the first matching stage flag in declaration order;
 * getMessage also appends the first matching cause. showDialog first shows the caution alert when
 * the caution carries a message, then a separate alert with a terminate button when any error bit
 * is set.
 */
package jp.co.veltarix.dev.vplug;

import java.util.HashMap;
import java.util.Iterator;

import jp.co.veltarix.dev.Vest;

import org.json.JSONException;
import org.json.JSONObject;

public class VplugError {
    // エラー種別
    final int ERROR_NONE = 0;
    final int ERROR_TURNON = 1;
    final int ERROR_CREATE_USER = (1<<1);
    final int ERROR_GET_USERINFO = (1<<2);
    final int ERROR_PURCHASE = (1<<3);
    final int ERROR_TRANSFER = (1<<4);

    final int ERROR_COMMUNICATION = (1<<16);
    final int ERROR_API_RESULT = (1<<17);
    final int ERROR_READ_VALUE = (1<<18);   // ファイルから値を読み込む
    final int ERROR_WRITE_FILE = (1<<19);   // ファイルに書き込む

    private int error;
    private JSONObject caution;

    public VplugError() {
        error = ERROR_NONE;
        caution = new JSONObject();
    }

    // エラーの初期化
    public void initialize() {
        error = ERROR_NONE;
    }

    // エラーの設定
    public void setError(int error_type) {
        // Replaces the whole code rather than adding a bit, so an earlier flag is lost unless the
        // caller combines them.
        error = error_type;
    }

    // エラーの存在有無を取得（基本エラーのみ）
    public boolean hasError() {
        // Any non-zero code counts, including one with only a cause bit.
        if (error == ERROR_NONE) {
            return false;
        }
        else {
            return true;
        }
    }

    // ユーザーデータ取得でエラーが発生しているか
    public boolean hasGetUserInfoError() {
        // Tests bit 2 (value 4), ignoring every other bit.
        if ((error & ERROR_GET_USERINFO) > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    // 警告情報の初期化
    public void initCaution() {
        caution = new JSONObject();
    }

    // 警告情報をセットする
    public void setCaution(JSONObject json) {
        caution = json;
    }

    // 警告の存在有無を取得
    public boolean hasCaution() {
        JSONObject json = getCaution();
        if (json.length() == 0) {
            return false;
        }
        else {
            return true;
        }
    }

    // 警告情報を取得する
    public JSONObject getCaution() {
        return caution;
    }

    // エラーメッセージの取得
    public String getMessage() {
        // With code 65544 this yields "課金情報確認(通信)エラー"; with only a cause bit the stage part is
        // empty, giving e.g. "(通信)エラー".
        String message = "";

        if (! hasError()) {
            return message;
        }

        // エラーの通知
        if ((error & ERROR_TURNON) > 0) {
            message = "初期化";
        }
        else if ((error & ERROR_CREATE_USER) > 0) {
            message = "ユーザー登録";
        }
        else if ((error & ERROR_GET_USERINFO) > 0) {
            message = "ユーザー情報取得";
        }
        else if ((error & ERROR_PURCHASE) > 0) {
            message = "課金情報確認";
        }
        else if ((error & ERROR_TRANSFER) > 0) {
            message = "ユーザー引き継ぎ";
        }

        if ((error & ERROR_COMMUNICATION) > 0) {
            message += "(通信)";
        }
        else if ((error & ERROR_API_RESULT) > 0) {
            message += "(API値取得)";
        }
        else if ((error & ERROR_READ_VALUE) > 0) {
            message += "(ファイルから値読み込み)";
        }
        else if ((error & ERROR_WRITE_FILE) > 0) {
            message += "(ファイル書き込み)";
        }

        message += "エラー";

        return message;
    }

    // エラーのダイアログ表示
    public void showDialog() {
        String message = "";
        // 警告が存在する場合
        if (hasCaution()) {
            JSONObject caution = getCaution();
            App.Log.e(caution.toString());
            // A null message means the caution alert is skipped entirely, though the error alert
            // below may still appear.
            String message_caution = App.choose(caution, "message");
            String title_caution = App.choose(caution, "title", "");
            //警告メッセージが表示されるを確認する
            if (message_caution != null) {
                // ボタンデータの生成
                HashMap<String, String> buttons = new HashMap<String, String>();
                // Every key of the caution, including message and title, is copied into the map
                // handed to Vest.alert; a getString failure stops the copy but the alert is still
                // shown.
                Iterator<String> iterator = caution.keys();
                try {
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        buttons.put(key, caution.getString(key));
                    }

                } catch (JSONException e) {
                    App.Log.e(e.getMessage());
                }
                // ボタン情報が含まれている場合はそれぞれのボタン情報を表示する
                Vest.alert(message_caution, title_caution, buttons);
            }
        }

        // エラーの通知
        if (hasError()) {
            // Cause bits are ignored here; if only a cause bit is set, the stage text is empty and
            // the message starts with "に失敗しました".
            String error_message = "";

            if ((error & ERROR_TURNON) > 0) {
                error_message = "初期化";
            }
            else if ((error & ERROR_CREATE_USER) > 0) {
                error_message = "ユーザー登録";
            }
            else if ((error & ERROR_GET_USERINFO) > 0) {
                error_message = "ユーザー情報取得";
            }
            else if ((error & ERROR_PURCHASE) > 0) {
                error_message = "課金情報確認";
            }
            else if ((error & ERROR_TRANSFER) > 0) {
                error_message = "ユーザー引き継ぎ";
            }
            // ダイアログ表示
            message = error_message + "に失敗しました。\nアプリを終了します。";
            // Double-brace initialization creates an anonymous HashMap subclass holding the single
            // entry "close" → "terminate".
            HashMap<String, String> button = new HashMap<String, String>() {{
                put("close", "terminate");
            }};
            Vest.alert(message, "", button);
        }
    }
}
