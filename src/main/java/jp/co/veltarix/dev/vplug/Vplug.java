/*
 * Runs a polled startup state machine whose state is the bit-flag int status: each getStatus call
 * advances at most one step and may start a network request through AsyncTaskManager, whose
 * callbacks either set the matching DONE flag or record a code in VplugError. Per-user values
 * (guid, transfer_count, session_id, device_token) live in the vplug JSON file behind FileAccess,
 * the turnon data holds URL templates, and a pending new device token lives in Local storage;
 * getUrl combines all three. Callers run prepare so error exists, then start or turnon, then keep
 * polling getStatus or canStart until ACT_VPLUG_OK is set or an error appears.
 */
package jp.co.veltarix.dev.vplug;

import android.content.Context;

import java.util.HashMap;

import jp.co.veltarix.dev.AsyncTaskManager;
import jp.co.veltarix.dev.Helper;
import jp.co.veltarix.dev.NotificationCenter;
import jp.co.veltarix.dev.NotificationType;
import jp.co.veltarix.dev.Vest;

import org.json.JSONException;
import org.json.JSONObject;

public class Vplug {

	/**
	 * These names are read from App config once, when the class is loaded, so a config change
	 * needs a new process to take effect.
	 */
	public final static String TURNON_JSON_FILE = App.getConfig("TurnonFile");
	public final static String VPLUG_JSON_FILE = App.getConfig("VplugFile");
    public final static String PURCHASE_INFO_JSON_FILE = App.getConfig("PurchaseFile");
    public final static String LOCAL_JSON_FILE = App.getConfig("LocalFile");
    public final static String DEBUG_SETTING_JSON_FILE = "DebugSetting.json";

    /** プロセス **/
    final int ACT_NONE				= 0x00;		// 処理なし
    /**
     * Each flag is a single bit so several can be combined in status; for example ACT_WEBVIEW_TOP
     * | ACT_CHECK_RECEIPT | ACT_GET_USERINFO is 0x1000 | 0x200 | 0x80 = 0x1280.
     */
    final int ACT_INIT				= 0x01;		// 初期化中
    final int ACT_BUSY				= 0x02;		// 処理中
    final int ACT_ERROR				= 0x04;		// エラー
    final int ACT_TURNON			= 0x08;		// turnon
    final int ACT_TURNON_DONE		= 0x10;		// turnon完了
    final int ACT_CREATE_USER		= 0x20;		// ユーザー作成
    final int ACT_CREATE_USER_DONE	= 0x40;		// ユーザー作成完了
    final int ACT_GET_USERINFO		= 0x80;		// ユーザーデータ取得
    final int ACT_GET_USERINFO_DONE	= 0x100;	// ユーザーデータ取得完了
	final int ACT_CHECK_RECEIPT		= 0x200;	// 領収書チェック
	final int ACT_CHECK_RECEIPT_DONE= 0x400;	// 領収書チェック完了
	final int ACT_VPLUG_OK			= 0x800;	// vplug処理完了
	final int ACT_WEBVIEW_TOP		= 0x1000;	// webview topページセット
	final int ACT_WEBVIEW_RELOAD	= 0x2000;	// webview リロード
    final int ACT_TERMINATE         = 0x10000;  // 強制終了
	
	/**
	 * Some states are tested bit by bit (getStatus, isWebViewReload), others by exact equality
	 * (ACT_INIT, ACT_WEBVIEW_TOP, ACT_VPLUG_OK, ACT_TERMINATE), so an extra bit such as
	 * ACT_WEBVIEW_RELOAD changes which branch matches.
	 */
	private int status = ACT_NONE;
	private Context context_;
	private Turnon turnon;
	private FileAccess file_;
    private Local local;
	private JSONObject config = null;
	private VplugError error;
	private String packagename_ = "jp.co.dev.plgl";
	private String app_id_ = "YOUR_APP_ID";
	/**
	 * Poll counter for the ACT_TURNON state; reset to 0 each time the turnon request is started.
	 */
	private int turnon_count = 0;
	/**
	 * Holds the map of the last sendMail or closeVestAlert mail action; setMailOptions keeps the
	 * caller's map itself rather than copying it.
	 */
	private HashMap<String, String> mailOptions = new HashMap<String, String>();
	public PurchaseInfoManager purchase = null;
	public String webview_url = "";
	public String purchaseReturnUrl = ""; // 課金画面を開く場合のURL
    private DebugSetting debug_setting;

    // コンストラクタ
	public Vplug(Context context) {
		// The error object is not created here; prepare or getError must run before methods that
		// read the error field directly (canStart, hasGetUserinfoError, the request callbacks).
		context_ = context;
		turnon = new Turnon(context_, TURNON_JSON_FILE);
        purchase = new PurchaseInfoManager(context_, PURCHASE_INFO_JSON_FILE, this);
		file_ = new FileAccess(context_, VPLUG_JSON_FILE);
		local = new Local(context_, LOCAL_JSON_FILE);
        debug_setting =  new DebugSetting(context_, DEBUG_SETTING_JSON_FILE);
	}

	public void prepare() {
		setStatus(ACT_NONE);
		error = new VplugError();
	}

	public FileAccess getFile() {
		return file_;
	}

	public void setStatus(int n) {
		status = n;
		traceStatus();
	}

	public void traceStatus() {
		// %16s left-pads to at least 16 characters and the spaces become zeros, e.g. status 0x280
		// prints as 0000001010000000(640); ACT_TERMINATE needs 17 digits and is printed unpadded.
		String st = String.format("%16s", Integer.toBinaryString(status)).replace(' ', '0');
		logStatus(st + "(" + status + ")");
	}

	public static void logStatus(String txt) {
        // Status tracing is only written when Vest reports a debug build.
        if (Vest.isDebug()) {
            App.Log.d("set_status", txt);
        }
	}

	/**
	 * The branch order sets priority: while ACT_BUSY is set nothing advances, and because failing
	 * callbacks only record an error without clearing ACT_BUSY, polling stays there after a
	 * failure. Trace for an existing user: 0x1280 starts getUserInfo; its callback leaves 0x1100;
	 * the next polls give 0x1200, then 0x1400, then 0x1000 (ACT_WEBVIEW_TOP), then ACT_VPLUG_OK
	 * with ACT_WEBVIEW_RELOAD, i.e. 0x2800. From ACT_INIT the machine jumps to
	 * ACT_GET_USERINFO_DONE, which clears to 0 and becomes ACT_VPLUG_OK without any request.
	 */
	public int getStatus() {

		// 処理中表示
		if ((status & ACT_BUSY) > 0) {
			// 何もしないでそのまま返す
		}
		// 動作初期
		else if (status == ACT_NONE) {
			// 何もしないでそのまま返す
		}
		else if (status == ACT_INIT) {
			logStatus("ACT_INIT");
			setStatus(ACT_GET_USERINFO_DONE);
		}
		else if ((status & ACT_TURNON) > 0) {
			// turnonが終わる(ACT_TURNON_DONE)まで実行
			turnon_count++;
			// The counter increments on every poll, so counts 1 to 10 do nothing and the 11th poll
			// (count 11) resets it and fires turnon_exec.
			if (turnon_count > 10) { // 10回に1度だけ実行させる
				turnon_count = 0;
				logStatus("ACT_TURNON");
				turnon_exec();
			}
		}
		else if ((status & ACT_TURNON_DONE) > 0) {
			// vplug.jsonとguidがあるかチェック
			if( hasVplugFile() && !getGuid().isEmpty() ){
				// vplug.jsonが存在 ＆ guidあり ⇒ ユーザー作成済み
				// ユーザーデータ取得、領収書チェック、topページ表示を設定
				logStatus("1:ACT_GET_USERINFO");
				// A user counts as registered only when the vplug file exists and holds a
				// non-empty guid; both branches keep the top-page and receipt-check flags for the
				// later steps.
				setStatus(ACT_WEBVIEW_TOP | ACT_CHECK_RECEIPT | ACT_GET_USERINFO);
			}
			// vplug.jsonまたはguidがない ⇒ ユーザー作成していないステータス(未登録)
			else {
				// 次はユーザー作成を実行する
				logStatus("1:ACT_CREATE_USER");
				setStatus(ACT_WEBVIEW_TOP | ACT_CHECK_RECEIPT | ACT_CREATE_USER);
			}
		}
		// ユーザー作成未完了
		else if ((status & ACT_CREATE_USER) > 0) {
			logStatus("2:ACT_CREATE_USER");
			createUser();
		}
		// ユーザデータ取得未完了
		else if ((status & ACT_GET_USERINFO) > 0) {
			logStatus("2:ACT_GET_USERINFO");
			getUserInfo();
		}
		// ユーザー作成完了・ユーザーデータ取得完了
		else if ((status & (ACT_CREATE_USER_DONE | ACT_GET_USERINFO_DONE)) > 0) {
			App.Log.d("vplug", "1:check_receipt");
			// Only the DONE bits are cleared; if receipt or top-page flags remain, the following
			// polls handle them, and ACT_VPLUG_OK is set only when nothing is left.
			setStatus((status & ~(ACT_CREATE_USER_DONE | ACT_GET_USERINFO_DONE)));
			if (status == 0) setStatus(ACT_VPLUG_OK);
		}
		// 領収書チェック未完了
		else if ((status & ACT_CHECK_RECEIPT) > 0) {
			App.Log.d("vplug", "2:check_receipt");
			purchaseReturnUrl = "";
			checkReceiptLog();
			// checkReceiptLog is called synchronously and the flag is swapped to DONE in the same
			// poll, without waiting for any receipt result.
			setStatus((status & ~ACT_CHECK_RECEIPT) | ACT_CHECK_RECEIPT_DONE);
		}
		// 領収書チェック完了
		else if ((status & ACT_CHECK_RECEIPT_DONE) > 0) {
			setStatus(status & ~ACT_CHECK_RECEIPT_DONE);
			if (status == 0) setStatus(ACT_VPLUG_OK);
		}
		// topページ表示
		else if (status == ACT_WEBVIEW_TOP) {
			// ACT_VPLUG_OK is set before setWebViewUrl, so the reload bit ends up combined with
			// ACT_VPLUG_OK (0x2800); the device-token branch below then waits until
			// doneWebViewReload restores exactly 0x800.
			setStatus(ACT_VPLUG_OK);
			setWebViewUrl(getUrl("index"));
		}
		else if (status == ACT_VPLUG_OK) {
			// Once ready, a new non-empty device token is copied into the vplug file; getUrl already
			// prefers the new token, so URLs built before this step still carry it.
			if (!getDevtokenNew().isEmpty() && !getDevtoken().equals(getDevtokenNew())) {
				setDevtoken(getDevtokenNew());
				logStatus("3:ACT_GET_USERINFO");
			}
		}
		return status;
	}

	/**
	 * メーラー起動
	 * @param options
	 */
	public void sendMail(HashMap<String, String> options)
	{
		// Options are stored before the notification is posted so they are already in place when
		// it is delivered.
		setMailOptions(options);
		NotificationCenter.postNotification(context_, NotificationType.vplugMail, null);
	}

    public void changeTopView() {
        NotificationCenter.postNotification(context_, NotificationType.vplugTopView, null);
    }

	public boolean hasMailOptions()
	{
		return !mailOptions.isEmpty();
	}

	public HashMap<String, String> getMailOptions()
	{
		return mailOptions;
	}

	public void setMailOptions(HashMap<String, String> options)
	{
		mailOptions = options;
	}

	public void initMailOptions()
	{
		mailOptions = new HashMap<String, String>();
	}

	public String getStatusMessage() {
		String ret = ""; 
		// INIT is checked first and each DONE test comes before its in-progress test; states such
		// as ACT_NONE, ACT_VPLUG_OK or ACT_WEBVIEW_TOP alone give an empty string.
		if ((status & ACT_INIT) > 0) ret = "初期化";
		else if ((status & ACT_TURNON_DONE) > 0) ret = "アプリ設定取得完了";
		else if ((status & ACT_TURNON) > 0) ret = "アプリ設定取得中";
		else if ((status & (ACT_CREATE_USER_DONE | ACT_GET_USERINFO_DONE)) > 0) ret = "ユーザーデータ取得完了";
		else if ((status & (ACT_CREATE_USER | ACT_GET_USERINFO)) > 0) ret = "ユーザーデータ取得中";
		else if ((status & ACT_CHECK_RECEIPT_DONE) > 0) ret = "初期化処理完了";
		else if ((status & ACT_CHECK_RECEIPT) > 0) ret = "初期化処理中";
		return ret;
	}

	public VplugError getError() {
		// Lazily creates the error holder, so every accessor that goes through getError works even
		// before prepare.
		if (error==null) error = new VplugError();
		return error;
	}

	public void showErrorDialog() {
		getError().showDialog();
		initCaution();
	}

	public boolean hasGetUserinfoError() {
		// Reads the field directly, unlike its neighbours, so it depends on prepare or an earlier
		// getError call.
		return error.hasGetUserInfoError();
	}
	
	public boolean hasError() {
		return getError().hasError();
	}

	public String getErrorMessage() {
		return getError().getMessage();
	}

	public JSONObject getCaution() {
		return getError().getCaution();
	}

	public boolean hasCaution() {
		return getError().hasCaution();
	}

	public String getCautionType() {
		JSONObject caution = this.getCaution();
		// An empty caution object returns "" without looking up keys; otherwise the type field is
		// read with "" as default and trimmed.
		if (caution.toString().equals("{}")) {
			return "";
		}
		String type = App.choose(caution, "type", "");
		return type.trim();
	}

	public void initCaution() {
		getError().initCaution();
	}

	/**
	 * vplug固有処理完了
	 * @return boolean
	 */
	public boolean canStart() {
		// Goes through getStatus, so each canStart call also advances the state machine by one
		// step.
		if ((getStatus() & ACT_VPLUG_OK) > 0 && !error.hasError()) return true;
		return false;
	}

	public boolean hasTurnonFile() {
		if (turnon.getFile().exists()) return true;
		return false;
	}

	public boolean hasVplugFile() {
		if (getFile().exists()) return true;
		return false;
	}

	public void start() {
		// 初期化のフラグを立てる
		setStatus(ACT_INIT);
	}
	
	public void setTerminate() {
		setStatus(ACT_TERMINATE);
	}
	
	public boolean isTerminate() {
		// Exact comparison: any later setStatus, including setWebViewReload, makes this false
		// again.
		return status == ACT_TERMINATE;
	}
	
	public void setWebViewReload() {
		setStatus(status | ACT_WEBVIEW_RELOAD);
	}

	public void goWebViewTop() {
		setStatus(ACT_WEBVIEW_TOP);
	}

	public void setWebViewUrl(String url) {
		webview_url = url;
		setStatus(status | ACT_WEBVIEW_RELOAD);
	}

    public void clearWebViewUrl() {
        webview_url = "";
    }

    public String getWebViewUrl() {
        return getWebViewUrl(false);
    }

	public String getWebViewUrl(boolean reset) {
		// With reset true the URL is handed off once: the stored value is returned and the field
		// is emptied.
		String url = webview_url;
        if (reset) clearWebViewUrl();
		return url;
	}

	public boolean isWebViewReload() {
		return (status & ACT_WEBVIEW_RELOAD) > 0;
	}

	public void doneWebViewReload() {
		setStatus(status & ~ACT_WEBVIEW_RELOAD);
	}

    /**
     * 引き継ぎページを表示する
     */
    public void setTransferPageUrl(){
        // Same order as the top-page step: ACT_VPLUG_OK first, then the URL sets the reload bit on
        // top of it.
        setStatus(ACT_VPLUG_OK);
        setWebViewUrl(getUrl("transfer_page"));
    }

	public void setNotificationPurchase() {
		// Masks status down to the receipt bit alone: 0x1280 becomes 0x200, and a status without
		// that bit becomes 0 (ACT_NONE).
		setStatus(status & ACT_CHECK_RECEIPT);
	}

	/**
	 * 
	 * @param key String
	 * @return String
	 */
	public String readTurnon(String key) {
		return turnon.read(key);
	}

	public String readTurnon(String key, String key2) {
		return turnon.read(key, key2);
	}

	/**
	 * turnon実行状態に変更
	 */
	public void turnon() {
		setStatus(ACT_TURNON); 
	}

	/**
	 * turnon実行
	 */
	public void turnon_exec() {
		App.Log.d("vplug", "turnon_exec()");
		// On a simulator an empty stored device token is replaced by the configured simulator
		// token before the request is built.
		if (App.isSimulator()) {
			if (getDevtoken().isEmpty()) {
		 		setDevtoken(App.getConfig("SimulatorDevToken"));
			}
		}
		// Setting ACT_BUSY makes getStatus hold while the request is in flight;
		// setStatus(ACT_TURNON_DONE) in the callback replaces the whole value and so clears it.
		setStatus(ACT_TURNON | ACT_BUSY);

		App.Log.d("vplug", "vplug開始");
		String url = App.getConfig("VplugEndPoint");
		String data = "{\"dummy\": \"\"}";
		getGuid();
        App.Log.d("vplug", "ENDPOINT:" + url);
        App.Log.d("vplug", data);

		App.Log.d("vplug_turnon:▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼");
		// On result OK with data the turnon data is saved and ACT_TURNON_DONE is set only if the
		// file then exists (else error 0x80001); DIALOG with data becomes a caution; any other
		// result or unparsable JSON is 0x20001, and a null body or cancel is 0x10001.
		new AsyncTaskManager(this, App.getHttpHeaders(), new AsyncTaskManager.AsyncTaskCallback()
		{

			@Override
			public void canceled(String res) {
				App.Log.d("vplug_turnon:::Alamofire:::", "url:" + url);
				App.Log.d("vplug_turnon:::Alamofire:::", "error");
				App.Log.e(res);
				App.Log.d("vplug_turnon", "通信エラー");
				error.setError(0x10001);
			}

			@Override
			public void done(String res, Vplug vplug) {
				App.Log.d("vplug_turnon:::Alamofire:::", "url:" + url);
				App.Log.d("vplug_turnon:::AsyncTask:::", "success");

				try {

					if (res != null) {
						App.Log.e(res);
						JSONObject json = new JSONObject(res);
						App.Log.d("turnon result", json.toString());
						if (json.getString("result").equals("OK") && json.has("data") ) {
							vplug.turnon.save(json.getString("data"));
							App.Log.d("turnon result", "filename:" + TURNON_JSON_FILE);
							if (vplug.turnon.getFile().exists()) {
								setStatus(ACT_TURNON_DONE);
							}
							else {
								error.setError(0x80001);
							}
						}
						else if (json.getString("result").equals("DIALOG") && json.has("data") ) {
							error.setCaution(json.getJSONObject("data"));
						}
						else {
							error.setError(0x20001);
						}

					} else {
						error.setError(0x10001);
					}
				} catch (JSONException e) {
					App.Log.e(e.getMessage());
					error.setError(0x20001);
				}
			}
		})
 		.execute(url ,packagename_, data );

		App.Log.d("vplug_turnon:▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲");
	}

	/**
	 * ユーザー作成
	 */
	public void createUser() {
		// ACT_BUSY is OR-ed in so the pending top-page and receipt flags survive the request.
		setStatus(status | ACT_BUSY);
		App.Log.d("vplug", "ユーザー作成");

		String url = getUrl("create_user");
		String data = "{\"data\": \"\"}";
	    App.Log.d("vplug", "ENDPOINT:" + url);

		App.Log.d("vplug_createuser:▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼");
		new AsyncTaskManager(this, App.getHttpHeaders(), new AsyncTaskManager.AsyncTaskCallback()
		{

			@Override
			public void canceled(String res) {
				App.Log.d("vplug_createuser:::AsyncTask:::", "url:" + url);
				App.Log.d("vplug_createuser:::AsyncTask:::", "failure");
				App.Log.e(res);
				App.Log.d("vplug_createuser", "通信エラー");
				error.setError(0x10002);
			}

			@Override
			public void done(String res, Vplug vplug) {
				App.Log.d("vplug_createuser:::AsyncTask:::", "url:" + url);
				App.Log.d("vplug_createuser:::AsyncTask:::", "success");

				try {

					if (res != null) {
						JSONObject json = new JSONObject(res);
						if (json.getString("result").equals("OK") && json.has("data") ) {

							String guid = json.getJSONObject("data").getString("guid");

							// A missing guid key throws JSONException and becomes 0x20002; an
							// empty guid records 0x2 but the file check below still runs.
							if (guid == null || guid.isEmpty()) {
								error.setError(0x2);
							}
							else {
								App.Log.d("create", guid);
								vplug.setGuid(guid);
								vplug.setTransferCount("0");
							}
							if (getFile().exists()) {
								// Clears ACT_CREATE_USER and ACT_BUSY, sets ACT_CREATE_USER_DONE,
								// and keeps the other pending bits; the guid write above normally
								// creates the vplug file.
								setStatus((status & ~(ACT_CREATE_USER | ACT_BUSY)) | ACT_CREATE_USER_DONE);
							}
							else {
								error.setError(0x80002);
							}
						}
						else if (json.getString("result").equals("DIALOG") && json.has("data") ) {
                            error.setCaution(json.getJSONObject("data"));
						}
						else {
							error.setError(0x20002);
						}
					} else {
						error.setError(0x10002);
					}
				} catch (JSONException e) {
					App.Log.e(e.getMessage());
					error.setError(0x20002);
				}
			}
		})
		.execute(url, packagename_, data);

		App.Log.d("vplug_createuser:▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲");
	}
 
	/**
	 * ユーザーデータ取得
	 */
	public void getUserInfo() {
		logStatus("4:ACT_GET_USERINFO");
		setStatus(status | ACT_BUSY);

		final String url = getUrl("userinfo");
		App.Log.d("vplug_getuserinfo", "ENDPOINT:" + url);

		App.Log.d("vplug_getuserinfo:▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼");
		// Unlike turnon and createUser, this request uses the guid-based headers from
		// App.getHttpHeaderGuid.
		new AsyncTaskManager(this, App.getHttpHeaderGuid(), new AsyncTaskManager.AsyncTaskCallback()
		{

			@Override
			public void canceled(String res) {
				App.Log.d("vplug_getuserinfo:::AsyncTask:::", "url:" + url);
				App.Log.d("vplug_getuserinfo:::Alamofire:::", "failure");
				App.Log.e(res);
				App.Log.d("vplug_getuserinfo", "通信エラー(f)");
				error.setError(0x10004);
			}

			@Override
			public void done(String res, Vplug vplug) {
				try {
				App.Log.d("vplug_getuserinfo:::AsyncTask:::", "url:" + url);
				App.Log.d("vplug_getuserinfo:::Alamofire:::", "success");
				if (res != null) {
					App.Log.e(res);
					JSONObject json = new JSONObject(res);

					App.Log.d("vplug_getuserinfo result", json.toString());

					if (json.getString("result").equals("OK") && json.has("data") ) {
						// The response is stored only if its guid equals the stored guid and its
						// transfer_count equals the stored count; a mismatch records 0x4 and keeps
						// the old file.
						if (
							json.getJSONObject("data").getString("guid") != null
							&& json.getJSONObject("data").getString("guid").equals(vplug.getGuid())
							&& json.getJSONObject("data").has("transfer_count")
							&& json.getJSONObject("data").getInt("transfer_count") == vplug.getTransferCount()
							&& json.getJSONObject("data").getString("session_id") != null
						) {
							// Replaces the whole vplug file with the server's data object, so
							// guid, transfer_count and session_id all come from that response.
							vplug.save(json.getString("data"));
						} else {
							error.setError(0x4);
						}

						// getTransferCount returns an int whose string form is never empty, so
						// only an empty stored guid leads to 0x80004; otherwise the step is marked
						// done even after a 0x4 mismatch.
						if (getGuid().isEmpty() || String.valueOf(getTransferCount()).isEmpty()) {
							error.setError(0x80004);
						} else {
							setStatus((status & ~(ACT_GET_USERINFO | ACT_BUSY)) | ACT_GET_USERINFO_DONE);
						}
					}
					else if (json.getString("result").equals("DIALOG") && json.has("data") ) {
						error.setCaution(json.getJSONObject("data"));
					}
					else {
						error.setError(0x20004);
					}

					// An OK response may also carry dialog_data, which is set as a caution after
					// the result handling above, whatever that handling decided.
					if (
							json.getString("result").equals("OK") && json.has("dialog_data")
					)
					{
						error.setCaution(json.getJSONObject("dialog_data"));
					}

				} else {
					error.setError(0x10004);
				}

				} catch (JSONException e) {
					App.Log.e(e.getMessage());
					error.setError(0x20004);
				}
			}
		})
		.execute(url, packagename_, "{\"data\": \"\"}");

		App.Log.d("vplug_getuserinfo:▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲");

	}

	/**
	 * 引き継ぎ実行
	 * @param id String
	 * @param password String
	 */
	public void transfer(String id, String password) {
		// Runs outside the status machine: it neither reads nor changes status.
		App.Log.d("vplug", "ユーザー引き継ぎ");

		String url = getUrl("transfer");
		String data = "{}";
        App.Log.d("vplug", "ENDPOINT:" + url);
        App.Log.d("vplug", "transfer_id: " + id);

		// If building the JSON fails, the request goes out with the body "{}".
		try {
			JSONObject json = new JSONObject();
			json.put("tsfid", id);
			json.put("pwd", password);
			data = json.toString();
		} catch (JSONException e) {
		}
		
		new AsyncTaskManager(this, App.getHttpHeaders(), new AsyncTaskManager.AsyncTaskCallback()
		{
			
			@Override
			public void canceled(String res) {
				error.setError(0x10010);
			}
			
			@Override
			public void done(String res, Vplug vplug) {
				try {
					if (res != null) {
						JSONObject json = new JSONObject(res);
						App.Log.d("transfer result", json.toString());
						if (json.getString("result").equals("OK") && json.has("data") ) {
							
							String guid = json.getJSONObject("data").getString("guid");
							int transfer_count = json.getJSONObject("data").getInt("transfer_count");

							App.Log.d("transfer" , getGuid() + "->" + guid  + ", transfer_count:" + transfer_count);
							App.Log.d("transfer", "引き継ぎ実行");

							// The new guid and transfer_count are written together so the next
							// userinfo check compares against the new pair.
							setGuid(guid, transfer_count);

							/** 現状保持しているpurchaseはオールクリアする */
							purchase.deleteAll();

                            // Stored purchases are cleared before the top-view notification is
                            // posted.
                            changeTopView();

						}
						else if (json.getString("result").equals("DIALOG") && json.has("data") ) {
							error.setCaution(json.getJSONObject("data"));
						}
						else {
							error.setError(0x20010);
						}
					} else {
						error.setError(0x10010);
					}
				} catch (JSONException e) {
					App.Log.e( e.getMessage());
					error.setError(0x20010);
				}
			}
		})
		.execute(url ,packagename_, data);
	}

    /**
     * 購入情報について現状保持しているものをクリアする
     */
    public void purchaseDeleteAll() {
        purchase.deleteAll();
    }

    public void purchaseDelete(String id) {
        purchase.delete(id);
    }

    /**
     * 接続URL作成
     * @param mode String
     * @return String
     */
	public String getUrl(String mode) {
 		// Placeholders are replaced literally; e.g. the template u/[%GUID%]/[%TSFC%] with guid abc
 		// and transfer_count 2 gives u/abc/2. The new device token from Local storage wins when it
 		// is non-empty and differs from the stored one.
 		String url = turnon.getUrl(mode);
		String devtoken = getDevtoken();
		if (!getDevtokenNew().isEmpty() && !getDevtokenNew().equals(getDevtoken())) {
			devtoken = getDevtokenNew();
		}
		url = url.replace("[%GUID%]", getGuid());
		url = url.replace("[%TSFC%]", String.valueOf(getTransferCount()));
		url = url.replace("[%DEVTOKEN%]", devtoken);
		return url;
	}

	/**
	 * URLから引数を切り出す
	 * @param url String
	 * @return VplugManager
	 */
	public VplugManager extractUrl(String url) {
		return new VplugManager(url);
	}

	public String getUserAgent() {
		return App.getConfig("AddUserAgent");
	}

	public void setGuid(String guid) {
		getJsonFile().saveJson("guid", guid);
	}

	/**
	 * guid取得
	 * @return
	 */
	public String getGuid() {
		return readJson("guid"); 
	}

	/**
	 * transfer_count 取得
	 * @return
	 */
	public int getTransferCount() {
		// transfer_count is stored as a string and converted here through App.str2int.
		return App.str2int(readJson("transfer_count"));
	}

	/**
	 * transfer_count 設定
	 * @param val
	 */
	public void setTransferCount(String val) {
		getJsonFile().saveJson("transfer_count", val);
	}

	/**
	 * guidとtransfer_count のセット保存
	 * @param guid
	 * @param transfer_count
	 */
	public void setGuid(String guid, int transfer_count) {
		// Two separate saveJson calls on the same file object, guid first and then transfer_count.
		FileAccess json = getJsonFile();
		json.saveJson("guid", guid);
		json.saveJson("transfer_count", String.valueOf(transfer_count));
	}

	public String getSessionId() {
		return readJson("session_id");
	}

	public void setSessionId(String session_id) {
		getJsonFile().saveJson("session_id", session_id);
	}

	public void setDevtoken(String devtoken) {
		getJsonFile().saveJson("device_token", devtoken);
	}

	public String getDevtoken() {
		return readJson("device_token");
	}

	public void setupDevtoken() {
		NotificationController.setupDevtoken(this);
	}

	public void setDevtokenNew(String devtoken) {
		local.save("device_token_new", devtoken);
	}

	public String getDevtokenNew() {
		return local.read("device_token_new");
	}

	public String getAppId() {
		String app_id = App.getConfig("AppId");
		// Falls back to the app_id_ field when the config value is null or empty.
		if (app_id == null || app_id.equals("")) app_id = app_id_;
		App.Log.d("SettingAppId", app_id);
		return app_id;
	}

	/**
	 *  JSONFileクラス取得
	 * @return FileAccess
	 */
	public FileAccess getJsonFile() {
		return getFile();
	}

	/**
	 * FileAccessを使用してJSONを保存
	 * @param json String
	 */
	public void save(String json) {
		// Writes the given text as the whole file content, not as a single key.
		getJsonFile().saveText(json);
	}

	/**
	 * FileAccessを使用してデータを取得
	 * @param name String
	 * @return String
	 */
	public String readJson(String name) {
		return getJsonFile().readJson(name);
	}

	/**
	 * vplugファイルと端末設定を削除する
	 * @return boolean
	 */
	public boolean removeSetting() {
		// The && short-circuits: the vplug file is deleted only if deleting the turnon file
		// succeeded, and true means both deletions succeeded.
		if (turnon.getFile().delete() && getFile().delete()) return true;
		return false;
	}

	/*** 課金処理 ***/

	public void checkReceiptLog() {
        /** 領収書を確認する */
        purchase.notificationPurchase();
	}

	public void finishPurchase(String transactionIdentifier, String productIdentifier, String receipt) {
		App.Log.d("finishPurchase", "課金完了:finishPurchase");
		// The purchase is recorded as STATUS_OPEN and checkReceiptLog runs right away, outside the
		// status machine.
		purchase.add(transactionIdentifier, productIdentifier, receipt, PurchaseInfo.STATUS_OPEN);
		checkReceiptLog();
	}

    public void updatePurchase(String status, JSONObject json){
    }

	public void addPurchase(String transactionIdentifier, String productIdentifier, String receipt, String status) {
		purchase.add(transactionIdentifier, productIdentifier, receipt, status);
	}

	/**
	 * アラートを閉じた後の処理
	 * @param res
	 */
	public void closeVestAlert(HashMap<String, String> res)
	{
		// The close flag is read once: the browser action passes it on and the last branch acts on
		// it, while the webview and mail actions ignore it.
		boolean terminate = "terminate".equals(App.choose(res, "close"));

		if ("webview".equals(App.choose(res, "action")))
		{
			if(App.choose(res, "url") != null)
			{
				setWebViewUrl(App.choose(res, "url"));
			}
		}
		else if ("browser".equals(App.choose(res, "action")))
		{
			if (App.choose(res, "url") != null)
			{
				Helper.browser(context_, App.choose(res, "url"), terminate);
			}
		}
		else if ("mail".equals(App.choose(res, "action")))
		{
			if (App.choose(res, "to") != null)
			{
				// The whole result map becomes the mail options, but only when it has a "to"
				// entry.
				sendMail(res);
			}
		}
		else if (terminate)
		{
			// Reached only when the action matches none of webview, browser or mail and close is
			// "terminate".
			Vest.terminateApp();
		}
	}

    public String getDebugSetting(String key) {
        // Debug settings are kept in their own DebugSetting.json file, separate from the vplug and
        // turnon data.
        return debug_setting.get(key);
    }

    public void setDebugSetting(String key, String value) {
        debug_setting.set(key, value);
    }

    public String description() {
        return "";
    }
}
