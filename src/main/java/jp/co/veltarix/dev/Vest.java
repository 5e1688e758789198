/*
 * Turns custom-scheme URLs caught from a WebView into native actions and sends results back to the
 * page, all through static state. setting() must run first to store the context, activity, alert
 * helper and vplug object, and setParentWebView() must supply the WebView before any method that
 * touches it. extractUrl() asks vplug to parse a URL into a VplugManager, and vplugExec() switches
 * on its controller and action parameters. Read requests answer through webViewJavaScript(), which
 * calls a named page function with a JSON object. vplugExec() returns false only for URLs outside
 * the vplug scheme, so the caller can let the WebView load those itself.
 */
package jp.co.veltarix.dev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.regex.Pattern;

import jp.co.veltarix.dev.activity.PurchaseActivity;
import jp.co.veltarix.dev.vplug.App;
import jp.co.veltarix.dev.vplug.Vplug;
import jp.co.veltarix.dev.vplug.VplugManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Vest {
    static boolean debuggable;
    static VestAlert alert;
    static WebView parentWebView;
    static Activity parentView;
    static Context context;
    static Vplug vplug;

    /**
     * Accepts one identifier or a dotted chain of them, made of letters, digits, underscore or
     * dollar with no leading digit. So window.app.done passes, while done(), a..b or 1cb fail, and
     * only a matching name is pasted into the script.
     */
    private static final Pattern CALLBACK_NAME = Pattern.compile(
            "[\\p{L}_$][\\p{L}\\p{N}_$]*(?:\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");

    /**
     * Run this before any other call. setParentView comes first and ignores a null activity,
     * keeping an earlier one, and the debug flag is copied once here from App.isDebugMode().
     */
    public static void setting(Context con, Activity activity, Vplug vp) {
        context = con;
        setParentView(activity);
        alert = new VestAlert(activity);
        vplug = vp;
        Vest.debuggable = App.isDebugMode();

    }


    /**
     * On API 23 and below, replaces the intent's flags with FLAG_ACTIVITY_NEW_TASK; on newer
     * versions the intent comes back unchanged.
     */
    static public Intent fixStartOldVersion(Intent intent){
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * 親WebViewを設定します（nullは無視）
     *
     * @param webview 設定するWebView
     */
    static public void setParentWebView(WebView webview) {
        if(webview != null){
            Vest.parentWebView = webview;
        }

    }

    static public void setParentView(Activity activity){
        if(activity != null){
            Vest.parentView = activity;
        }
    }


    static public boolean isDebug() {
        return debuggable;
    }

    /**
     * Posts the reload to the WebView's own thread, so this can be called from a background
     * thread; parentWebView must already be set.
     */
    static public void reloadWebView() {
        parentWebView.post(new Runnable() {
            @Override
            public void run() {
                parentWebView.reload();
            }
        });


    }

    /**
     * Needs setting() first, since vplug does the parsing; the return value is vplugExec's handled
     * flag.
     */
    static public boolean extractUrl(String url) {

        VplugManager vplugmanager = vplug.extractUrl(url);
        return vplugExec(vplugmanager);


    }


    /**
     * For callback cb and the object {"value":1}, this evaluates cb({"value":1}); in the page. A
     * null or non-matching name is logged and nothing runs, and the script's result is ignored.
     */
    static public void webViewJavaScript(JSONObject value, String calllback) {
        String jsonstring = value.toString();

        if (calllback == null || !CALLBACK_NAME.matcher(calllback).matches()) {
            App.Log.d("webViewJavaScript", "invalid callback name");
            return;
        }

        parentWebView.evaluateJavascript(calllback + "(" + jsonstring + ");", null);

    }

    /**
     * Unknown controllers or actions do nothing but still return true, so the URL counts as
     * handled.
     */
    static public boolean vplugExec(VplugManager vplugmanager) {
        if (!vplugmanager.isVplugScheme()){
            return false;
        }
        App.Log.d("vplugman", vplugmanager.description());
        JSONObject jsonObject = new JSONObject();
        HashMap<String, String> params;
        switch (vplugmanager.getController()) {
            case "transfer":
                switch (vplugmanager.getParams("action")){
                    case "submit":

                        String tsfid =vplugmanager.getParams("tsfid");
                        String password = vplugmanager.getParams("pwd");
                        vplug.transfer(tsfid, password);
                        break;


                }

                break;
            case "view":
                switch(vplugmanager.getParams("action")){
                    case "change-top":
                        vplug.changeTopView();
                        break;
                }

                break;
            case "mail":
                switch (vplugmanager.getParams("action")) {
                    case "send":
                        // Forwards every parsed parameter as the mail data, and sends nothing when
                        // the URL carried none.
                        params = vplugmanager.getParams();
                        if (!params.isEmpty())
                            vplug.sendMail(params);
                        break;

                }
                break;

            case "remove":
                switch(vplugmanager.getParams("action")){
                    case "purchase":
                        String key = vplugmanager.getParams("id");
                        App.Log.d("vplugExec", "remove Purchase id:" + key);
                        // An id of all clears every purchase; any other id removes just that one.
                        if (key.equals("all"))
                            vplug.purchaseDeleteAll();
                        else
                            vplug.purchaseDelete(key);
                        break;
                    case "all":
                        App.Log.d("vplugExec", "remove Setting All:");
                        vplug.removeSetting();
                        break;
                }
                break;
            case "setting":
                switch (vplugmanager.getParams("action")) {
                    case "get-vplug":
                        // The read requests below wrap the answer as {"value": ...} and pass it to
                        // the callback parameter. If put throws, the callback still runs with an
                        // empty object.
                        try {
                            jsonObject.put("value", vplug.readJson(vplugmanager.getParams("key")));
                        } catch (JSONException exception) {

                        }
                        webViewJavaScript(jsonObject, vplugmanager.getParams("callback"));
                        break;
                    case "get-turnon":
                        // An empty key1 selects the one-key lookup by key. Otherwise key1 and key2
                        // are used, so key1=a&key2=b leads to readTurnon("a", "b").
                        if (vplugmanager.getParams("key1").isEmpty()) {
                            try {
                                jsonObject.put("value", vplug.readTurnon(vplugmanager.getParams("key")));
                            } catch (JSONException exception) {
                            }
                            webViewJavaScript(jsonObject, vplugmanager.getParams("callback"));
                        } else {
                            // key1存在

                            try {
                                jsonObject.put("value", vplug.readTurnon(vplugmanager.getParams("key1"), vplugmanager.getParams("key2")));
                            } catch (JSONException exception) {

                            }
                            webViewJavaScript(jsonObject, vplugmanager.getParams("callback"));
                        }
                        break;
                    case "get-url":
                        try {
                            jsonObject.put("value", vplug.getUrl(vplugmanager.getParams("key")));
                        } catch (JSONException exception) {

                        }
                        webViewJavaScript(jsonObject, vplugmanager.getParams("callback"));
                        break;

                    case "get-user_agent":
                        try {
                            jsonObject.put("value", vplug.getUserAgent());
                        } catch (JSONException exception) {

                        }
                        webViewJavaScript(jsonObject, vplugmanager.getParams("callback"));
                        break;
                    case "get-config":
                        try {
                            jsonObject.put("value", App.getConfig(vplugmanager.getParams("key")));
                        } catch (JSONException exception) {

                        }
                        webViewJavaScript(jsonObject, vplugmanager.getParams("callback"));
                        break;

                }
                break;
            case "store":

                String id;
                switch (vplugmanager.getParams("action")) {
                    case "buy-item":
                        id = vplugmanager.getParams("id");
                        // An empty rl leaves the current purchaseReturnUrl in place.
                        if (!vplugmanager.getParams("rl").isEmpty()) {
                            vplug.purchaseReturnUrl = vplugmanager.getParams("rl");
                        }
                        App.Log.d("purchase", "購入アイテムID:" + id);
                        App.Log.d("purchase", "購入後URL:" + vplug.purchaseReturnUrl);

                        PurchaseManager.sharedInstance.startPurchase(id);
                        break;
                    case "item-list":
                        break;
                }
                break;
            case "alert":
                alert(vplugmanager.getParams("message"), vplugmanager.getParams("title"));
                break;
            case "webview":
                switch (vplugmanager.getParams("action")) {
                    case "load":
                        vplug.setWebViewUrl(vplugmanager.getParams("url"));
                        break;
                    case "reauth":
                        // Appends the raw query parameter to the reauth URL from vplug, so query
                        // ?x=1 yields that URL followed by ?x=1.
                        vplug.setWebViewUrl(
                                vplug.getUrl("reauth")+vplugmanager.getParams("query")
                        );
                        break;
                    case "init":
                        vplug.setWebViewUrl(vplug.getUrl("index"));
                        break;
                    case "reload":
                        // These call the WebView directly rather than posting, so they rely on
                        // vplugExec running on the WebView's thread.
                        parentWebView.reload();
                        break;
                    case "back":
                        parentWebView.goBack();
                        break;
                    case "forward":
                        parentWebView.goForward();
                        break;

                }
                break;
            case "javascript":
                String script;
                switch (vplugmanager.getParams("action")) {


                    // JSONObject.quote wraps the text in double quotes and escapes it, so the
                    // message He said "hi" becomes alert("He said \"hi\"");.
                    case "alert":
                        // メッセージはJS文字列リテラルとしてエスケープする
                        script = String.format("alert(%s);", JSONObject.quote(!vplugmanager.getParams("message").isEmpty() ? vplugmanager.getParams("message") : ""));
                        parentWebView.evaluateJavascript(script, null);
                        break;
                }
            default:
                return true;


        }
        return true;

    }

    static public VestAlert getAlert() {
        return alert;
    }

    /**
     * Both overloads need the VestAlert made in setting(); the two-argument form passes no
     * options.
     */
    static public void alert(String message, String title) {
        alert.show(message, title);
    }

    static public void alert(String message, String title, HashMap<String, String> option) {
        alert.show(message, title, option);
    }

    /**
     * finishAndRemoveTask closes the parent activity and also drops its task from the recent-apps
     * list.
     */
    public static void terminateApp() {
        parentView.finishAndRemoveTask();

    }


    /**
     * Loads the main activity class named in the vest_main_activity string resource, finishes the
     * current screen and starts a new one. If the class is missing, only a log line is written and
     * the current screen stays open.
     */
    public static void restartApp() {

        try {
            Intent mStartActivity = new Intent(parentView, Class.forName(parentView.getString(R.string.vest_main_activity)));
            parentView.finish();
            parentView.startActivity(mStartActivity);
        } catch (ClassNotFoundException e) {
            App.Log.d("restartApp", e.getMessage());

        }
    }

    /**
     * Opens PurchaseActivity with the product id under the pid extra, applying the old-version
     * flag fix before starting it.
     */
    public static void purchasePage(String pid) {

        Intent intent = new Intent(parentView.getApplicationContext(), PurchaseActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("pid", pid);

        intent.putExtras(bundle);
        parentView.startActivity(Vest.fixStartOldVersion(intent));
    }


}
