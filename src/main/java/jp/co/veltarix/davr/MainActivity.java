/*
 * Runs a two-stage screen: a top screen polls vplug once a second until it reports it can start,
 * then a tap swaps in a WebView layout that polls vplug again for reload or URL requests. Both
 * polling runnables share one Handler and post themselves again after each run. A caution or error
 * whose type is not NOTICE stops a runnable, and so do the screen switch and cleanup. Observers
 * registered in onCreate let other code open the mail helper or rebuild the top screen. The
 * WebView loads pages with a CLIENTGUID header through webLoad and exposes a JavaScript bridge
 * named callbackHandler.
 */
package jp.co.veltarix.davr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.veltarix.dev.Helper;
import jp.co.veltarix.dev.NotificationCenter;
import jp.co.veltarix.dev.NotificationType;
import jp.co.veltarix.dev.Vest;
import jp.co.veltarix.dev.vplug.App;
import jp.co.veltarix.dev.vplug.Vplug;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Created while the activity is constructed on the main thread, so both timers run update and
     * update2 on the UI thread and may touch views directly.
     */
    private final Handler handler =  new Handler();

    /**
     * Sent with every webLoad call; it is empty until setWebView adds CLIENTGUID after the switch
     * to the main layout.
     */
    Map<String, String> webviewExtraHeaders = new HashMap<String, String>();

    private TextView label_status;
    private TextView label_debug;
    /**
     * timer drives update on the top screen and timer2 drives update2 on the main screen; each is
     * set to null when stopped so that cleanup can skip it.
     */
    private Runnable timer;
    private Runnable timer2;
    private Context context;
    /**
     * Assigned only in changeMainView, after setWebView, so the page callbacks that use it depend
     * on loads starting only after the switch.
     */
    ProgressBar pb;

    private ImageView image_top;
    private ImageView image_start_back;
    private ImageView image_start_front;

    Vplug vplug;
    WebView wv;

    /**
     * canChangeMainView becomes true once vplug.canStart succeeds and lets a tap switch layouts;
     * change_view records that the switch has happened, and onKeyDown uses it to know whether wv
     * exists.
     */
    private boolean canChangeMainView = false;
    private boolean change_view = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App configuration and the debug check run before the debug label test and before vplug
        // is created, since both read App state.
        App.setConfig(getApplicationContext());
        App.checkDebuggable();

        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_top);

        label_status = this.findViewById(R.id.statusText);
        label_debug = this.findViewById(R.id.debugText);
        image_top = this.findViewById(R.id.top);
        image_start_back = this.findViewById(R.id.start_back);
        image_start_front = this.findViewById(R.id.start_front);
        // The start images stay hidden until update sees canStart return true.
        image_start_back.setVisibility(View.INVISIBLE);
        image_start_front.setVisibility(View.INVISIBLE);

        // All three observers are removed in cleanup; vplugWebview is also removed when a tap
        // switches to the main view.
        NotificationCenter.addObserver(this, NotificationType.vplugWebview, vplugWebview);
        NotificationCenter.addObserver(this, NotificationType.vplugMail, vplugMail);
        NotificationCenter.addObserver(this, NotificationType.vplugTopView, vplugTopView);

        // デバッグ表示判定
        if (App.isDebugMode() == false) {
            // 非デバッグ時は非表示
            label_debug.setVisibility(View.INVISIBLE);
        }
        canChangeMainView = false;
        label_status.setText("");

        context = getApplicationContext();
        Vest.setParentView(MainActivity.this);
        // Built from the application context and shared through App.setVplug; prepare, turnon and
        // setupDevtoken are called in this order before the first poll.
        vplug = new Vplug(context);
        App.setVplug(vplug);
        vplug.prepare();
        vplug.turnon();//起動パーツ
        vplug.setupDevtoken();

        App.Log.e("タイマー再スタート1");
        Vest.setting(context, MainActivity.this, vplug);

        //(タイマー)パーツ初期化
        viewWillAppear();
    }

    @Override
    protected void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    void start() {

    }

    /**
     * Called only from changeMainView, after activity_main has been set, because the web_view
     * lookup is made against the current layout.
     */
    void setWebView(){
        wv = this.findViewById(R.id.web_view);
        WebSettings settings = wv.getSettings();

        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Pages loaded from file URLs may not use JavaScript to read other files or other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        wv.setFocusable(true);
        wv.setFocusableInTouchMode(true);
        wv.setVerticalScrollbarOverlay(true);

        // WebViewClientの設定
        wv.setWebViewClient(new WebViewClient(){
            // mailto links open the mail helper with their address, subject and body; other URLs are
            // cancelled when Vest.extractUrl returns true and otherwise load in the WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String to) {

                if (to.startsWith("mailto:")) {
                    MailTo mail = MailTo.parse(to);
                    HashMap<String, String> options = new HashMap<String, String>() {
                        {
                            put("to", mail.getTo());
                            // A missing subject or body becomes an empty string, so the mail
                            // helper never receives null for these two keys.
                            put("subject", mail.getSubject() != null ? mail.getSubject() : "");
                            put("body", mail.getBody() != null ? mail.getBody() : "");
                        }
                    };
                    startMailer(options);
                    return true;
                }

                if (Vest.extractUrl(to) == true) {
                    log("OverrideUrlLoading canceled");
                    return true;
                }
                log("OverrideUrlLoading allowed");

                return false;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pb.setVisibility(View.VISIBLE);
                // The whole window ignores touches while a page loads; onPageFinished clears the
                // flag, so these two callbacks must stay paired.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb.setVisibility(View.INVISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });

        wv.setWebChromeClient(new WebChromeClient());

        wv.setNetworkAvailable(true);
        wv.getSettings().setUserAgentString(App.getUserAgent());
        wv.getSettings().setJavaScriptEnabled(true);
        // With caching off, every load and reload fetches from the network.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page JavaScript can call window.callbackHandler.postMessage(text) to reach
        // WebViewJavascriptInterface.postMessage.
        wv.addJavascriptInterface(new WebViewJavascriptInterface(this.context), "callbackHandler");

        // The GUID is read once, when the view is built; later loads keep sending this same value.
        webviewExtraHeaders.put("CLIENTGUID", vplug.getGuid());
    }

    //タイマー・スタート
    void viewWillAppear() {

        // Runs at once and then about every second; count goes up after update, so the first call
        // sees 0, the next 1, and so on.
        timer = new Runnable() {
            int count = 0;

            public void run() {
                update(count);
                handler.postDelayed(timer, 1000);
                count++;
            }
        };
        handler.post(timer);
    }

    //タイマー・スタート
    void viewWillAppear2() {

        // Same schedule as timer, but it calls update2 and starts only after changeMainView.
        timer2 = new Runnable() {
            int count = 0;

            public void run() {
                update2(count);
                handler.postDelayed(timer2, 1000);
                count++;
            }
        };
        handler.post(timer2);
    }

    private void log(String message) {
        App.Log.d("MainActivity", message);
    }

    public void update(int count) {
        // The status number is used only for the debug label and the status text.
        int status = vplug.getStatus();

        //アプリケーションが開始できるか経過を取得
        if (vplug.canStart() == true) {
            log("TopView::アプリケーション開始可能");
            handler.removeCallbacks(timer);
            timer = null;

            canChangeMainView = true;
            image_start_back.setVisibility(View.VISIBLE);
            image_start_front.setVisibility(View.VISIBLE);

        } else {

            String err_msg = "";

            // A caution is checked before an error. With a NOTICE caution the timer keeps running,
            // so showErrorDialog is called again on each tick while the caution stays.
            if (vplug.hasCaution()) {
                if (vplug.getCautionType().equals("NOTICE") == false) {
                    // NOTICE 以外は Timerを止める.
                    handler.removeCallbacks(timer);
                    timer = null;
                }
                // NOTICE の場合は Timerを止めない.
                vplug.showErrorDialog();
            } else if (vplug.hasError()) {
                handler.removeCallbacks(timer);
                timer = null;
                err_msg = vplug.getErrorMessage();
                vplug.showErrorDialog();
            } else {

                log("アプリケーション初期化中");

                label_debug.setText("guid:" + vplug.getGuid() + ", tsfc:" + vplug.getTransferCount() + ", status:" + status);
                err_msg = vplug.getStatusMessage();

                // The status label changes only when a message exists; for example, status 3 with
                // message "x" shows "Status 3:x", and an empty message keeps the previous text.
                if (err_msg.isEmpty() == false) {
                    label_status.setText("Status " + status + ":" + err_msg);
                }
            }
            log(err_msg);
        }
    }

    public void update2(int count) {

        vplug.getStatus();
        // The reload flag is cleared before the URL is read, so the same request is not handled
        // again on the next tick.
        if (vplug.isWebViewReload() == true){
            vplug.doneWebViewReload();

            String web_view_url = vplug.getWebViewUrl(true);

            // A URL starting with "reload" reloads the current page; any other non-empty URL goes
            // through webLoad with the extra headers, and an empty URL does nothing.
            if (web_view_url.startsWith("reload") == true) {
                wv.reload();
                log("webView reload");
            } else if (web_view_url.isEmpty() == false){
                webLoad(web_view_url);
                log("webView" + web_view_url);
            }
        } else {
            vplug.canStart();
        }

        // エラー情報を確認
        if (vplug.hasCaution() || vplug.hasError()) {
            // Unlike update, this NOTICE test uses getCautionType even when only an error is
            // present.
            if (vplug.getCautionType().equals("NOTICE") == false) {
                // NOTICE 以外は Timerを止める.
                handler.removeCallbacks(timer2);
                timer2 = null;
            }
            // NOTICE の場合は Timerを止めない.
            vplug.showErrorDialog();
        }
    }

    /**
     * Only ACTION_UP switches screens, and only after canChangeMainView is set. It always returns
     * false, so the event is never reported as handled; repeated taps call removeObserver again,
     * but changeMainView's guard stops a second switch.
     */
    public boolean onTouchEvent(MotionEvent event) {

        if ( event.getAction() == MotionEvent.ACTION_UP) {
            if ( canChangeMainView == true ) {
                NotificationCenter.removeObserver(this, vplugWebview);
                changeMainView();
            }
        }

        return false;
    }

    /**
     * メイン画面へ切り替える
     */
    private void changeMainView() {

        // Makes the switch happen at most once per activity instance.
        if (change_view) {
            return;
        }
        change_view = true;

        // Stops the top-screen timer in case it is still posted.
        handler.removeCallbacks(timer);
        timer = null;

        log("changeMainView");
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        setWebView();
        // Vest receives the WebView only after setWebView has configured it.
        Vest.setParentWebView(wv);

        pb = this.findViewById(R.id.progressBar);

        App.Log.e("タイマー再スタート2");

        //(タイマー)パーツ初期化
        viewWillAppear2();
    }

    /**
     * Called from onDestroy and before reload. The timers are null-checked, so a second call only
     * removes the observers again.
     */
    private void cleanup() {
        if (handler != null) {
            if (timer != null) {
                handler.removeCallbacks(timer);
                timer = null;
                App.Log.e("timer invalidate 1");
            }
            if (timer2 != null) {
                handler.removeCallbacks(timer2);
                timer2 = null;
                App.Log.e("timer invalidate 2");
            }
        }
        NotificationCenter.removeObserver(this, vplugWebview);
        NotificationCenter.removeObserver(this, vplugMail);
        NotificationCenter.removeObserver(this, vplugTopView);
    }

    /**
     * Recreates this screen from its own intent with no transition animation; finish runs before
     * startActivity, and CLEAR_TOP with SINGLE_TOP are added to the reused intent.
     */
    private void reload() {
        // リロード
        Intent intent = getIntent();
        // アニメーション効果無しで再生成
        overridePendingTransition(0, 0);
        // 一度画面を破棄する Intentフラグを使う
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        finish();
        // 再生成
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * WebViewの表示
     */
    public void webLoad(String url) {
        log(vplug.getSessionId());
        log("webLoad"+url);
        // Each load carries webviewExtraHeaders, which by this point hold CLIENTGUID.
        wv.loadUrl(url, webviewExtraHeaders);
    }

    /**
     * BACKキーの処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On the top screen, Back is reported as not handled and does not reach super. On the main
        // screen it steps back through WebView history, or asks to confirm exit when there is
        // none; other keys go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (change_view == false)) {
            return false;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (wv.canGoBack())) {
            //戻れるなら戻るけど、履歴なければ終了の動作
            wv.goBack();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && !(wv.canGoBack())) {
            final Activity activity = this;
            new AlertDialog.Builder(this)
                .setTitle("終了")
                .setMessage("終了しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //終了
                        Intent intent = new Intent(activity, MainActivity.class);
                        // A new MainActivity intent, passed through Vest.fixStartOldVersion, is
                        // started before the task is moved to the back and this activity finishes;
                        // the process is then killed.
                        activity.startActivity(Vest.fixStartOldVersion(intent));
                        activity.moveTaskToBack(true);
                        activity.finish();
                        //プロセス殺す
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
            // Consumed, so that the key's release does not also close this screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used both for mailto links and for vplugMail notifications.
     */
    private void startMailer(HashMap<String, String> options) {
        Helper.mail(this, options);
    }

    /**
     * webViewのコールバック
     */
    public class WebViewJavascriptInterface {
        private Context context;

        public WebViewJavascriptInterface(Context context) {
            this.context = context;
        }


        /**
         * Page JavaScript calls this method off the UI thread, so WebView work is posted with
         * wv.post. A parse failure is only logged and does not stop the method; in debug mode the
         * page receives {"value":"sample"} through vplug_callback2.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            App.Log.d("MainActivity", "JavaScript is sending a message " + message);
            try {
                // only checks that the message parses as JSON
                new JSONObject(message);
            } catch (JSONException e) {
                App.Log.d("MainActivity", "error");
                App.Log.d("MainActivity", "JS parse error: " + e.getMessage());
            }

            if (Vest.isDebug()) {
                JSONObject r = new JSONObject();
                try {
                    r.put("value", "sample");
                } catch (JSONException e) {
                    App.Log.e("Prepare dic error: " + e.getMessage());
                }
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        Vest.webViewJavaScript(r, "vplug_callback2");
                    }
                });
            }
        }
    }

    /**
     * Only logs; it is removed on the first screen switch.
     */
    private BroadcastReceiver vplugWebview = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            App.Log.d("notification", "vplugWebviwe!");
        }
    };

    private BroadcastReceiver vplugMail = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The mail helper opens only when vplug holds mail options.
            if (vplug.getMailOptions().isEmpty() == false) {
                startMailer(vplug.getMailOptions());
            }
        }
    };

    // トップ画面を再生成する
    private BroadcastReceiver vplugTopView = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This instance's timers and observers are stopped before the activity is recreated,
            // so they do not keep running beside the new instance's own.
            cleanup();
            reload();
        }
    };
}
