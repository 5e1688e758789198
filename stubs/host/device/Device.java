// Stand-in for the device: runs the app under Robolectric as a phone would. It starts StartActivity
// and each activity the app starts, ends those it finishes, runs the main looper, does the user's
// actions and prints what the screen shows. Start: see the README.
package device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.veltarix.davr.MainActivity;
import jp.co.veltarix.davr.R;
import jp.co.veltarix.davr.StartActivity;
import jp.co.veltarix.dev.utils.MyFirebaseMessagingService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's activities, bottom to top. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (mail, browser), and screen lines, since the last print. */
    public final List<Intent> intents = new ArrayList<>();
    private final StringBuilder news = new StringBuilder();
    private final List<Notification> notificationsSeen = new ArrayList<>();
    private String lastScript;
    private String rendered;
    /** The WebView last printed, and how often it had been reloaded then. */
    private WebView printed;
    private int reloads;
    private boolean realTime;
    public boolean ended;
    /** The app's requests (AsyncTasks) run one at a time on a background thread, counted until done. */
    private final AtomicInteger requests = new AtomicInteger();
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public Device() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requests.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    requests.decrementAndGet();
                }
            });
        });
    }

    /** Runs the actions of the system property "actions", separated by ";", printing the screen after each. */
    @Test
    public void run() {
        realTime = true;
        install(Boolean.getBoolean("debuggable"));
        start();
        System.out.println(screen());
        for (String action : System.getProperty("actions", "").split(";")) {
            if (!action.isBlank()) {
                System.out.println("> " + action.trim());
                act(action.trim());
                System.out.println(screen());
            }
        }
    }

    /** Installs the app, as a debuggable build or not. */
    public void install(boolean debuggable) {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** Starts the app as the launcher does, and runs it for a second. */
    public void start() {
        launch(new Intent(app, StartActivity.class));
        run(1);
    }

    public void act(String action) {
        String[] words = action.split(" ", 3);
        switch (words[0]) {
            case "touch": touch(); break;
            case "link": case "post":
                if (webView() == null) {
                    news.append("no page is shown\n");
                } else if (words[0].equals("link")) {
                    link(words[1]);
                } else {
                    post(action.substring(5));
                }
                break;
            case "back": back(); break;
            case "ok": button(AlertDialog.BUTTON_POSITIVE); break;
            case "cancel": button(AlertDialog.BUTTON_NEGATIVE); break;
            case "push": push(words[1], words.length > 2 ? words[2] : ""); break;
            case "token": token(words[1]); break;
            case "wait": run(Double.parseDouble(words[1])); return;
            default: throw new IllegalArgumentException("unknown action: " + action);
        }
        run(1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public WebView webView() {
        return top() == null ? null : top().findViewById(R.id.web_view);
    }

    public void touch() {
        long now = SystemClock.uptimeMillis();
        // Every touch lands at the fixed point 10,10, wherever a person would have tapped.
        top().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        top().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The page navigates to url: the WebView's client decides, as for a tapped link. */
    public void link(String url) {
        WebView view = webView();
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    /** The page calls callbackHandler.postMessage(json). */
    public void post(String json) {
        ((MainActivity.WebViewJavascriptInterface) shadowOf(webView()).getJavascriptInterface("callbackHandler")).postMessage(json);
    }

    public void back() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    public void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    /** The push service delivers a message with a notification payload. */
    public void push(String title, String body) {
        message(new RemoteMessage("device", new HashMap<>(), new RemoteMessage.Notification(title, body)));
    }

    public void message(RemoteMessage message) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }

    /** The push service delivers a new token. */
    public void token(String token) {
        FirebaseInstanceId.getInstance().refresh(token);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
    }

    /** Runs the main looper for this long, in real time when run from the command line. */
    public void run(double seconds) {
        for (int step = 0; step < seconds * 20; step++) {
            if (realTime) {
                SystemClock.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    /** Lets the requests in flight finish, then starts and ends the activities that the app asked for. */
    private void settle() {
        // Unlike on a phone, the main looper does not run until every background request has
        // finished, so replies always arrive before the next step.
        while (requests.get() > 0) {
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            ShadowProcess.clearKilledProcesses();
            ended = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (ended || stack.get(i).get().isFinishing()) {
                stack.remove(i).pause().stop().destroy();
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (ended) {
                continue;
            }
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(intent);
            } else {
                intents.add(intent);
                news.append("intent: ").append(intent.getAction()).append(' ').append(intent.getDataString()).append(' ').append(intent.getExtras()).append('\n');
            }
        }
        if (!ended && stack.isEmpty()) {
            ended = true;
        }
        render();
    }

    /** Renders a page the WebView was asked to load: it enters the history and the page's load finishes. */
    private void render() {
        WebView view = ended ? null : webView();
        if (view != null && shadowOf(view).getLastLoadedUrl() != null && !shadowOf(view).getLastLoadedUrl().equals(rendered)) {
            rendered = shadowOf(view).getLastLoadedUrl();
            // Unlike a phone, this fetches and draws no page: the URL is only pushed to the
            // history and the load-finished callbacks fire, so the page's own scripts never run.
            shadowOf(view).pushEntryToHistory(rendered);
            shadowOf(view).performSuccessfulPageLoadClientCallbacks();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows now, with the intents, scripts and notifications since the last call. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        if (ended) {
            text.append("app ended\n");
        } else {
            Activity activity = top();
            text.append("[").append(activity.getClass().getSimpleName()).append("]\n");
            TextView status = activity.findViewById(R.id.statusText);
            if (status != null) {
                text.append("status: ").append(status.getText()).append('\n');
                TextView debug = activity.findViewById(R.id.debugText);
                if (debug.getVisibility() == View.VISIBLE) {
                    text.append("debug: ").append(debug.getText()).append('\n');
                }
                boolean shown = activity.findViewById(R.id.start_front).getVisibility() == View.VISIBLE;
                text.append("start images: ").append(shown ? "shown" : "hidden").append('\n');
            }
            WebView view = webView();
            if (view != null) {
                ShadowWebView web = shadowOf(view);
                text.append("webview: ").append(web.getLastLoadedUrl()).append(' ').append(web.getLastAdditionalHttpHeaders()).append('\n');
                text.append("page: ").append(view.getUrl()).append('\n');
                if (web.getReloadInvocations() > (view == printed ? reloads : 0)) {
                    text.append("page reloaded\n");
                }
                printed = view;
                reloads = web.getReloadInvocations();
                if (web.getLastEvaluatedJavascript() != null && !web.getLastEvaluatedJavascript().equals(lastScript)) {
                    lastScript = web.getLastEvaluatedJavascript();
                    text.append("javascript: ").append(lastScript).append('\n');
                }
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                text.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                    if (dialog.getButton(which).getVisibility() == View.VISIBLE) {
                        text.append(" [").append(dialog.getButton(which).getText()).append(']');
                    }
                }
                text.append('\n');
            }
        }
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : notifications) {
            if (notificationsSeen.contains(notification)) {
                continue;
            }
            notificationsSeen.add(notification);
            text.append("notification: ").append(notification.extras.getString(Notification.EXTRA_TITLE)).append(" / ")
                    .append(notification.extras.getString(Notification.EXTRA_TEXT)).append(" (").append(notification.getChannelId()).append(")\n");
        }
        text.append(news);
        news.setLength(0);
        return text.toString();
    }
}
