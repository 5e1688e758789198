/*
 * Keeps purchase records in an in-memory list loaded from a JSON-array file through FileAccess,
 * and rewrites the whole file after every change. add numbers each new record with a client
 * receipt id one above the current maximum, while delete and closeAll change the list and then
 * save it. notificationPurchase Base64-encodes every record whose status is not closed and posts
 * it as JSON to the "purchase" URL obtained from Vplug, through AsyncTaskManager. When the server
 * replies OK with data, it closes all records and reloads or redirects the web view according to
 * vplug.purchaseReturnUrl. getList replaces the shared list from the file, so it discards unsaved
 * changes.
 */
package jp.co.veltarix.dev.vplug;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;

import jp.co.veltarix.dev.AsyncTaskManager;
import jp.co.veltarix.dev.Vest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list field is the single working copy; every query and save below reads it rather than the
 * file.
 */
public class PurchaseInfoManager {
    // ログモード
    static String LOG_MODE_DEFAULT = "default";
    static String LOG_MODE_ALL = "all";

    // ファイルアクセスクラス
    private FileAccess file_;
    private ArrayList<PurchaseInfo> list;

    private Context context;
    private Vplug vplug;

    // コンストラクタ
    public PurchaseInfoManager(Context context, String path, Vplug vplug) {
        // データファイルの取得
        file_ = new FileAccess(context, path);
        // file_ must be set before this call, because getList reads through getFile(); getList
        // also assigns this.list itself.
        list = getList();
        this.context = context;
        this.vplug = vplug;
    }

    // 購入情報データファイルの取得
    public FileAccess getFile() {
        return file_;
    }

    // 購入情報のリストの取得
    public ArrayList<PurchaseInfo> getList() {
        ArrayList<PurchaseInfo> list = new ArrayList<PurchaseInfo>();
        list.clear();
        // A JSONException on any element discards the entries read so far, so one malformed record
        // leaves the list empty.
        try {
            JSONArray json_list = getFile().readJsonAll();
            for (int i = 0; i < json_list.length(); i++) {
                JSONObject json = json_list.getJSONObject(i);
                list.add(new PurchaseInfo(json));
            }
        }
        catch (JSONException e) {
            list = new ArrayList<PurchaseInfo>();
        }
        // Overwrites the in-memory list, so changes made since the last save are lost.
        this.list = list;

        return list;
    }

    // レシートの内容をログ出力
    public void description() {
        for (PurchaseInfo info : this.list) {
            info.description();
            App.Log.d("PurchaseInfo", "**************");
        }
    }

    // 購買情報の保存
    public void save() {
        // jsonに書き込む
        JSONArray list2json = toJson();

        // ファイルに保存
        String json = list2json.toString();
        // The whole list is serialized and replaces the file content, so the file always mirrors
        // the list as of this call.
        getFile().saveText(json);
    }

    public void deleteAll() {
        App.Log.d("debug", "PurchaseLog:全消去");
        // The file is emptied and the records held in memory are cleared with it.
        list.clear();
        getFile().saveText("");
    }

    // guid is the client receipt id of the record to remove
    public void delete(String guid) {
        // The lookup returns the last record whose client_receipt_id equals guid, or a new blank
        // PurchaseInfo when none matches; the file is saved in either case.
        list.remove(getPurchaseInfoByClientReceiptId(guid));
        save();
    }

    public JSONArray toJson() {
        return toJson(list);
    }

    /**
     * Builds the array by splicing each element's text in front of the closing bracket and
     * re-parsing. For example, "[{A}]" then becomes "[{A},{B}]". If a parse fails, the error is
     * logged and the previous array is kept. An empty list yields an empty JSONArray.
     */
    public JSONArray toJson(ArrayList<PurchaseInfo> list) {
        JSONArray list2json = new JSONArray();
        String json_text = "";
        for(PurchaseInfo info: list) {
            JSONObject json = info.toJson();
            if (json_text.isEmpty()) {
                json_text = "[" + json.toString() + "]";
            }
            else {
                // 「]」を置き換えて要素を追加する
                json_text = json_text.replace("]", "," + json.toString() + "]");
            }
            try {
                list2json = new JSONArray(json_text);
            }
            catch (JSONException e) {
                App.Log.d("toJson", e.getMessage());
            }

        }

        return list2json;
    }

    // 購買情報の追加
    public void add(String receiptId, String identifier, String guid, String product) {
        // 購入した情報を作成する
        PurchaseInfo info = new PurchaseInfo(receiptId, identifier, guid, product, App.getTodayString());
        // After logging, the record gets a client id one above the current maximum: ids 1 and 3
        // give 4, and an empty list gives 1.
        info.description();

        // クライアント側での一意のIDを登録する
        info.setClientReceiptId(getMaxClientReceiptId() + 1);

        // リストに情報を追加する
        list.add(info);
        // リストを保存する
        save();
    }

    /**
     * key is the value to match and index the field name. The scan does not stop early, so the
     * last match wins, and the result is never null: a fresh blank PurchaseInfo means no match.
     */
    private PurchaseInfo getPurchaseInfo(String key, String index) {
        PurchaseInfo result = new PurchaseInfo();
        for(PurchaseInfo info: this.list) {
            if (info.getValue(index).equals(key)) {
                result = info;
            }
        }
        return result;
    }

    // クライアントレシートIDから購入情報を取得する
    public PurchaseInfo getPurchaseInfoByClientReceiptId(String guid) {
        return getPurchaseInfo(guid, "client_receipt_id");
    }

    // VestReceiptIdから購入情報を取得する
    public PurchaseInfo getPurchaseInfoByVestReceiptId(String receiptId) {
        return getPurchaseInfo(receiptId, "vest_receipt_id");
    }

    // 購入情報をサーバーに送信する
    public void notificationPurchase() {
        App.Log.d("notificationPurchase", "購入情報通知処理");
        // TURNONデータの取得
        String endpoint = vplug.getUrl("purchase");

        App.Log.d("notificationPurchase", "ENDPOINT:" + endpoint);
        // ログデータを再生成する
        ArrayList<PurchaseInfo> logs = new ArrayList<PurchaseInfo>();
        // Only records whose status differs from STATUS_CLOSE are sent; closed ones stay in the
        // file but are skipped.
        for(PurchaseInfo info: this.list) {
            // 閉じていない(消費済みでない)ログを全て送信する
            if (!info.getValue("status").equals(PurchaseInfo.STATUS_CLOSE)) {
                logs.add(info);
            }
        }

        logReceipt(logs);
        // The check is on the full list, not on logs, so when every record is closed an empty
        // array is still sent.
        if (this.list.size() <= 0) {
            return;
        }

        // データをJSON化し、BASE64でエンコードする
        JSONArray params_purchase = toJson(logs);
        // Base64.DEFAULT inserts line breaks into the encoded text, and getBytes uses the platform
        // default charset.
        String purchase = Base64.encodeToString(params_purchase.toString().getBytes(), Base64.DEFAULT);

        // GET送信データを生成する
        String items = "";

        // POST送信データを作成する
        JSONObject json = new JSONObject();
        // The body is {"receipt_list": <base64>}; if put fails, params stays an empty string and
        // the request is still sent.
        String params = "";
        try {
            json.put("receipt_list", purchase);
            params = json.toString();
        } catch (JSONException e) {
        }

        // execute receives the endpoint, the empty GET string and the JSON body, in that order;
        // done runs with the server's reply text.
        AsyncTaskManager atm = new AsyncTaskManager(vplug, App.getHttpHeaders(), new AsyncTaskManager.AsyncTaskCallback() {
            @Override
            public void done(String result, Vplug vplug) {
                JSONObject json;

                try {
                    // A null result is treated as a communication failure and only logged.
                    if (result!= null) {
                        // JSONに変換
                        json = new JSONObject(result);
                        App.Log.d("purchase_result1", "receipt send OK");
                        App.Log.e(json.toString());
                        // 正常処理であるか
                        if ( json.getString("result").equals("OK") && json.has("data") ) {
                            // In this branch the returned list entries are only logged. closeAll
                            // then marks every record in the list closed, including any added
                            // after the request went out, and saves.
                            App.Log.d("purchase_result", "OK");
                            // データリストの取得
                            if (json.getJSONObject("data").getJSONArray("list").length() > 0) {
                                JSONArray array = json.getJSONObject("data").getJSONArray("list");
                                for (int index = 0; index < array.length(); index++) {
                                    JSONObject data = array.getJSONObject(index);
                                    App.Log.d("purchase_result", "=====================");
                                    App.Log.d("purchase_result", getJsonValue(data, "receipt_id"));
                                    App.Log.d("purchase_result", getJsonValue(data, "identifier"));
                                    App.Log.d("purchase_result", getJsonValue(data, "guid"));
                                }
                            }
                            // 購買ステータスをCLOSEに変更する
                            closeAll();

                            // 購買後のWEBViewのURLを開く
                            String url = vplug.purchaseReturnUrl;

                            // "reload" reloads the current web view, any other non-empty value is
                            // opened as a URL, and an empty value leaves the view as it is.
                            if (url.equals("reload")) {
                                App.Log.d("purchase_result", "reload");
                                // WebViewをリロードする
                                Vest.reloadWebView();
                            } else if (!url.isEmpty()) {
                                App.Log.d("purchase_result", "url:" + url);
                                // URLが指定されていた場合は取得したURLへ移動する
                                vplug.setWebViewUrl(url);
                            }
                        } else if ( json.getString("result").equals("CAUTION") && json.has("data") ) {
                            // 警告の場合は何もしない
                        } else {
                            App.Log.d("WEB API Error2", "recipt send NG");
                        }
                    } else {
                        // 通信異常
                        App.Log.d("WEB API Error1", "recipt send NG");
                    }
                } catch (JSONException e) {
                    // Also reached when "result" is missing or data lacks a "list" array; the OK
                    // branch is then skipped, so no record is closed.
                    App.Log.e(e.getMessage());
                }

            }

            // Cancellation is ignored, so records stay open and are resent on the next call.
            @Override
            public void canceled(String result) {

            }
        });

        // サーバーに購買情報の通知を実施する
        atm.execute(new String[] {endpoint, items, params});
    }

    /**
     * Returns "" when the key is absent or cannot be read as a string, so the log lines above
     * never receive null.
     */
    private String getJsonValue(JSONObject json, String key) {
        String result = "";
        if (json.has(key)) {
            try {
                result = json.getString(key);
            }
            catch (JSONException e) {
            }
        }
        return result;
    }

    // 購入情報を全て消費済みに更新する
    public void closeAll() {
        for(PurchaseInfo info: this.list) {
            info.close();
        }
        save();
    }

    // レシート情報のログ出力
    public void logReceipt(ArrayList<PurchaseInfo> unprocessedlist) {
        // ログ出力
        App.Log.d("receipts", "総レシート数:" + getCount());
        App.Log.d("receipts", "未処理レシート数:" + unprocessedlist.size());

        if (unprocessedlist.size() > 0) {
            for (PurchaseInfo info : unprocessedlist) {
                App.Log.d("receipts", info.getValue("receipt_id"));
                App.Log.d("receipts", info.getValue("identifier"));
                App.Log.d("receipts", info.getValue("status"));
                App.Log.d("receipts", "---------");
            }
        }

    }

    // リストの数
    public int getCount() {
        // Counts by iterating, which gives the same value as list.size().
        int count = 0;
        for(PurchaseInfo info: this.list) {
            count++;
        }

        return count;
    }

    // クライアントレシートIDの最大値を取得する
    public int getMaxClientReceiptId() {
        // Starts from 0 and skips empty values, so an empty list or negative ids give 0. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException out of this method.
        int max_number = 0;
        for (PurchaseInfo info: this.list) {
            String value_string = info.getValue("client_receipt_id");
            if (! value_string.isEmpty()) {
                int value = Integer.parseInt(value_string);
                if (max_number < value) {
                    max_number = value;
                }
            }

        }

        return max_number;

    }



}
