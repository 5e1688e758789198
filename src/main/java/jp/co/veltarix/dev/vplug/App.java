/*
 * Static hub shared by the plugin: it holds the Vplug instance and an Android Context, reads
 * string resources by name, builds HTTP headers from Vplug state, and offers helpers for JSON
 * objects used as numbered lists. setConfig must be called before resource, version or header
 * lookups, and setVplug before header or user-agent building, because these read the static fields
 * without guarding every access. checkDebuggable sets the flag that gates every message written
 * through the nested Log class.
 */
package jp.co.veltarix.dev.vplug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class App {
	/**
	 * Set by setVplug; read for guid, session id, transfer count and app id.
	 */
	public static Vplug vplug;
	/**
	 * Despite its name this is a Context, used for package info and string resources.
	 */
	public static Context config;
	/**
	 * Stays false until checkDebuggable runs, so logging stays silent before that.
	 */
	private static boolean debuggable = false;

	static public void setVplug(final Vplug vplug) {
		App.vplug = vplug;
	}

	static public void setConfig(final Context config) {
		App.config = config;
	}


	// パッケージ名を取得
	static public String getBundleIdentifier() {
		return config.getPackageName();
	}

	// バージョン名
	static public String getVersionName() {
		String version = "";
		PackageManager pm = config.getPackageManager();
		try {
			// A lookup failure leaves the version as "" rather than throwing.
			PackageInfo packageInfo = pm.getPackageInfo(getBundleIdentifier(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static final String HEADER_TYPE_GUID = "guid";
	public static final String HEADER_TYPE_SESSION_ID = "session_id";

	/**
	 * With no type given, headers carry the session id.
	 */
	static public HashMap<String, String> getHttpHeaders() {
		return getHttpHeadersSessionId();
	}

	static public HashMap<String, String> getHttpHeaderGuid() {
		return App.getHttpHeaders(App.HEADER_TYPE_GUID);
	}

	static public HashMap<String, String> getHttpHeadersSessionId() {
		return App.getHttpHeaders(App.HEADER_TYPE_SESSION_ID);
	}

	/**
	 * Every header set gets a User-Agent of "---" followed by the configured user agent; type
	 * "guid" adds CLIENTGUID and TSFC (transfer count), and any other string adds SESSIONID. A
	 * null type throws a NullPointerException.
	 */
	static public HashMap<String, String> getHttpHeaders(String type) {
		HashMap<String, String> headers = new HashMap<String, String>() {
			{
				put("User-Agent", "---" + getUserAgent());
			}
		};
		if(type.equals(App.HEADER_TYPE_GUID) == true) {
			headers.put("CLIENTGUID", App.vplug.getGuid());
			headers.put("TSFC", String.valueOf(App.vplug.getTransferCount()));
		}
		else {
			headers.put("SESSIONID", App.vplug.getSessionId());
		}
		return headers;
	}

	/**
	 * Yields "" when config is unset or the resource cannot be read, so callers never get null
	 * from here.
	 */
	static private String getConfig(int id) {
		String value = "";
		if(App.config != null) {
			try {
				value = App.config.getString(id);
			}
			catch(Exception e) {
			}
		}
		return value;
	}

	// コンフィグからKEYを指定しての取得設定
	static public  String getConfig(String key) {
		// Finds a string resource by its name; getIdentifier returns 0 when no such resource
		// exists, which gives "".
		int id = App.config.getResources().getIdentifier(key, "string", App.config.getPackageName());
		Log.d("getConfig", "key: " + key+"("+id+")"+" "+App.config.getPackageName());
		if(id == 0) {
			return "";
		}
		String value = getConfig(id);
		// Only the user-agent template gets its placeholders filled, which needs both App.vplug
		// and App.config to be set.
		if(key.equals("AddUserAgent") == true) {
			boolean no_guid = App.vplug.getGuid().isEmpty();
			value = value.replace("[$APP_ID$]", App.vplug.getAppId());
			value = value.replace("[$BUNDLE_IDENTIFIER$]", getBundleIdentifier());
			value = value.replace("[$VERSION_NAME$]", getVersionName());
		}
		return value;
	}

	static public String choose(final HashMap<String, String> params, final String key) {
		return choose(params, key, null);
	}
	/**
	 * A null map returns defVal, which may itself be null; otherwise the map is turned into a
	 * JSONObject and looked up there.
	 */
	static public String choose(final HashMap<String, String> params, final String key, final String defVal) {
		if(params == null) {
			if(defVal != null) {
				return defVal;
			}
			return null;
		}
		return choose(new JSONObject(params), key, defVal);
	}

	static public String choose(final JSONObject params, final String key) {
		return choose(params, key, null);
	}
	static public String choose(final JSONObject params, final String key, final String defVal) {
		if(params == null) {
			if(defVal != null) {
				return defVal;
			}
			return null;
		}
		String result = defVal;
		try {
			// A missing key makes getString throw, so result keeps defVal.
			result = params.getString(key);
		}
		catch(JSONException e) {
		}
		return result;
	}
	// ユーザーエージェントをコンフィグから取り出す
	static public String getUserAgent() {
		return getConfig("AddUserAgent");
	}


	// 文字列→数字変換
	static public int str2int(String number) {
		// Empty or unparsable text gives 0; for example "12a" gives 0 and "42" gives 42. A null
		// argument throws a NullPointerException.
		int result = 0;
		if(!number.isEmpty()) {
			try {
				result = Integer.valueOf(number);
			}
			catch(NumberFormatException e) {
			}
		}
		return result;
	}

	// 本日の文字列
	static public String getTodayString() {
		return getDateString("");
	}
	// 本日の文字列(formatは未使用)
	static public String getDateString(String format) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}


	// JSON内の指定KEYを持つJSONを取り出す
	static public JSONObject getJSONObject(JSONObject list, String key, String val) {
		App.Log.d("getobj", list.toString());
		JSONObject result = new JSONObject();
		Iterator<String> iterator = list.keys();
		while(iterator.hasNext()) {
			String cur_key = iterator.next();
			try {
				JSONObject post = list.getJSONObject(cur_key);
				App.Log.d("getobj", post.toString());
				App.Log.d("getobj", "key:"+key+",val:"+val);
				if(post.has(key) && post.getString(key).equals(val)) {
					App.Log.d("getobj", "match");
					result = post;
				}
				else {
					App.Log.d("getobj", "no match");
				}
			}
			catch(final Exception e) {
			}
		}
		return result;
	}

	// JSON内の最後の文字列値を取り出す
	static public String getJSONString(JSONObject list, String key, String def) {
		String result = "";
		Iterator<String> iterator = list.keys();
		while(iterator.hasNext()) {
			String cur_key = iterator.next();
			try {
				result = list.getString(cur_key);
			}
			catch(final Exception e) {
			}
		}
		return result;
	}

	// JSONの指定KEYの項目を削除(検索対象のフィールドで数字keyのリストですが、1つ詰めて数字keyを付け直します)
	static public JSONObject removeJSON(JSONObject list, String key, String value) {
		JSONObject result = new JSONObject();
		Iterator<String> iterator = list.keys();
		int count = 0;
		while(iterator.hasNext()) {
			String cur_key = iterator.next();
			try {
				JSONObject post = list.getJSONObject(cur_key);
				if(value.equals(post.getString(key)) == false) {
					result.put(String.valueOf(count), post);
					count++;
				}
			}
			catch(final Exception e) {
			}
		}
		return result;
	}



	// JSONに追加
	static public JSONObject addJSON(String list, String item) {
		JSONObject result = new JSONObject();
		try {
			result = new JSONObject(list);
		}
		catch(final Exception e) {
		}

		JSONObject value = new JSONObject();
		try {
			value = new JSONObject(item);
		}
		catch(final Exception e) {
		}
		return App.mergeJSON(result, value);
	}

	// JSONに追加
	static public JSONObject addJSON(JSONObject list, String item) {
		JSONObject result = new JSONObject();
		try {
			result = new JSONObject(item);
		}
		catch(final Exception e) {
		}
		return App.mergeJSON(list, result);
	}

	// JSONに追加
	static public JSONObject addJSON(JSONObject list, JSONObject item) {
		JSONObject result = new JSONObject();
		int count = 0;
		Iterator<String> iterator = list.keys();
		while(iterator.hasNext()) {
			String cur_key = iterator.next();
			try {
				JSONObject post = list.getJSONObject(cur_key);
				result.put(String.valueOf(count), post);
				count++;
			}
			catch(final Exception e) {
			}
		}

		try {
			result.put(String.valueOf(count), item);
		}
		catch(final Exception e) {
		}
		return result;
	}

	// JSONに追加
	static public JSONObject addJSON(JSONObject list, String key, JSONObject value) {
		JSONObject result = list;
		try {
			result = result.put(key, value);
		}
		catch(final Exception e) {
		}
		return result;
	}

	// JSONに追加
	static public JSONObject addJSON(JSONObject list, String key, String value) {
		JSONObject result = list;
		try {
			result = result.put(key, value);
		}
		catch(final Exception e) {
		}
		return result;
	}

	// JSONに追加 → マージ(２つ含む)
	static public JSONObject mergeJSON(JSONObject list, JSONObject source) {
		JSONObject result = new JSONObject();
		if(list == null || list.length() == 0) {
			return source;
		}
		if(source.length() == 0) {
			return list;
		}
		String str_list = list.toString();
		String str_to = source.toString();
		String str_concat = "";
		str_concat = str_list + "@@@" + str_to;
		str_concat = str_concat.replace("}@@@{",",");

		try {
			result = new JSONObject(str_concat);
		}
		catch(final Exception e) {
		}
		return result;
	}

	// JSONログ出力
	static public void logJSON(final JSONObject list) {
		logJSON(list, null);
	}
	// JSONログ出力
	static public void logJSON(final JSONObject list, final String ident) {
		try {
			Log.d((ident == null) ? "JSON" : ident, list.toString(2));
		}
		catch(Exception e) {
		}
	}


	static public boolean isSimulator() {
		return false;
	}



	// 現在日時(String)取得用
	static public String getNowDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Date date = new Date(System.currentTimeMillis());
		return sdf.format(date);
	}


	// デバッグかリリースかを取得
	static public void checkDebuggable() {
		boolean result = false;
		if(App.config != null) {
			PackageManager pm = App.config.getPackageManager();
			try {
				ApplicationInfo info = pm.getApplicationInfo(App.config.getPackageName(), 0);
				result = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			}
			catch(PackageManager.NameNotFoundException e) {
			}
		}

		App.debuggable = result;
	}
	static public boolean isDebugMode() {
		return App.debuggable;
	}

	// ログ管理用(デバッグ時のみ出力)
	static public class Log {
		static public void d(final String message) {if(App.debuggable) {android.util.Log.d("",message);}}

		static public void d(final String tag, final String message) {if(App.debuggable) {android.util.Log.d(tag,message);}}
		static public void e(final Object message) {if(App.debuggable) {android.util.Log.i("",message.toString());}}
	}
}
