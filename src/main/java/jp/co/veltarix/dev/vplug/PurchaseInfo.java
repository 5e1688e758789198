/*
 * Holds the record of one confirmed purchase as a map of eight string fields: receipt ids, product
 * identifier, raw receipt, status, transaction and return URLs, and purchase time. Records are
 * built from purchase results or from stored JSON, and are turned back into JSON objects. A record
 * counts as enabled once a client receipt id has been assigned.
 */
package jp.co.veltarix.dev.vplug;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 購入確定後の情報格納用
public class PurchaseInfo {

    /**
     * All eight known fields start as ""; the JSON constructor copies only keys already present
     * here.
     */
    Map<String, String> data = new HashMap<String, String>() {
        {
            put("client_receipt_id", "");
            put("receipt_id", "");
            put("identifier", "");
            put("rawReceipt", "");
            put("status", "");
            put("transaction_url", "");
            put("return_url", "");
            put("purchase_time", "");
        }
    };

    /**
     * Starts true and is set back to true by the purchase constructor and clear().
     */
    boolean is_redirect = true;

    /**
     * Status values; close() writes STATUS_CLOSE into the status field.
     */
    static String STATUS_ALL = "all";
    static String STATUS_BUSY = "busy";
    static String STATUS_OPEN = "open";
    static String STATUS_CLOSE = "close";



    /**
     * Fills in receipt, product and time; client_receipt_id stays "", so the record is not yet
     * enabled.
     */
    PurchaseInfo(String receiptId, String identifier, String rawReceipt, String extra, String date) {
        data.put("receipt_id", receiptId);
        data.put("identifier", identifier);
        data.put("rawReceipt", rawReceipt);
        data.put("purchase_time", date);
        is_redirect = true;
    }


    PurchaseInfo()  {
    }


    /**
     * Keys that are not among the known fields are dropped, and fields missing from the JSON keep
     * "".
     */
    PurchaseInfo(JSONObject json) {
        Map<String, String> dic = json2Dictionary(json);
        Set<Map.Entry<String, String>> entries = dic.entrySet();
        for (Map.Entry<String, String> e : entries) {
            String k = e.getKey();
            String v = e.getValue();
            if(data.containsKey(k)) {
                data.put(k, v);
            }
        }
    }

    public void setClientReceiptId(int id) {
        data.put("client_receipt_id", String.valueOf(id));
    }

    /**
     * Unknown keys, and every key after clear(), return "" rather than null.
     */
    public String getValue(String key) {
            if(data.containsKey(key)) {
                return data.get(key);
            }
            return "";
    }

    /**
     * True only after setClientReceiptId, or after JSON holding a non-empty client_receipt_id, has
     * filled that field.
     */
    public boolean Enabled() {
        return !getValue("client_receipt_id").isEmpty();
    }

    HashMap<String, String> json2Dictionary(JSONObject json) {
        String json_string = json.toString();
        if(json_string.isEmpty() == true) {
            return new HashMap<>();
        }
        Gson gson = new Gson();
        // TypeToken carries the HashMap<String, String> generic type to Gson, since a plain class
        // literal would lose it.
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String> result = gson.fromJson(json_string, type);
        return result;
    }



    public void description() {
        Set<Map.Entry<String, String>> entries = data.entrySet();
        for (Map.Entry<String, String> e : entries) {
            App.Log.d("PurchaseInfo", "key: " + e.getKey() + ", value: " + e.getValue());
        }
    }

    void clear() {
        // This empties the whole map, including the default keys, so a later JSON constructor or
        // toJson sees no fields.
        data.clear();
        is_redirect = true;
    }

    void close() {
        data.put("status", STATUS_CLOSE);
    }

    JSONObject toJson() {
        // The JSONObject is built from the map's entries at the time of the call.
        return new JSONObject(data);
    }

    JSONObject toJsonWrap() {
        JSONArray array = new JSONArray();
        try {
            array.put(data);
            return new JSONObject(array.toString());
        }
        catch(JSONException e) {
        }
        return new JSONObject();
    }
}
