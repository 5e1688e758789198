/*
 * Covers launch and the start-up handshake with the backend. That includes the start screen, user
 * creation on the first run, the user-info fetch on later runs, entering the page, and each
 * failure and caution dialog. Tests rely on device.run advancing enough simulated time for the
 * handshake's requests. A new Device stands for a later launch that keeps the saved guid.
 * backendAnswering swaps in a backend that gives a chosen reply on one path and passes every other
 * path to the normal handler, so a single step can be made to fail.
 */
package jp.co.veltarix.davr;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.time.Duration;

import device.Device;
import jp.co.veltarix.dev.Vest;
import jp.co.veltarix.dev.vplug.Vplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 launch, J2 start-up handshake, J3 enter, J4 start-up failure and cautions (a NOTICE shown once), J17 restartApp. */
public class StartUpTest extends AppTestBase {

    @Test
    public void launchShowsStartThenMainAfter300ms() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        assertEquals(1, ((android.view.ViewGroup) start.findViewById(android.R.id.content)).getChildCount());
        // At 299 ms the start screen is still up; one more millisecond reaches 300 ms, when it
        // finishes and starts MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertFalse(start.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(start.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstRunCreatesUserThenLaterRunFetchesUserInfo() {
        device.start();
        TextView status = main().findViewById(R.id.statusText);
        // Before any run, the status line shows the first step, and the debug text is hidden in a
        // non-debuggable install.
        assertEquals("Status 8:アプリ設定取得中", status.getText().toString());
        assertEquals(View.INVISIBLE, main().findViewById(R.id.debugText).getVisibility());
        device.run(25);
        Vplug vplug = main().vplug;
        assertTrue(vplug.canStart());
        assertEquals(View.VISIBLE, main().findViewById(R.id.start_front).getVisibility());
        assertEquals("http://localhost:18080/create_user", vplug.readTurnon("urls", "create_user"));
        String guid = vplug.getGuid();
        // The guid from create_user is 36 characters long; the first run has no session id, which
        // only the later user-info fetch supplies.
        assertEquals(36, guid.length());
        assertEquals("", vplug.getSessionId());

        device = new Device();
        MainActivity later = startApp();
        assertTrue(later.vplug.canStart());
        assertEquals(guid, later.vplug.getGuid());
        assertFalse(later.vplug.getSessionId().isEmpty());
    }

    @Test
    public void touchEntersPageWithPlaceholdersAndGuidHeader() {
        MainActivity main = startApp();
        device.touch();
        device.run(2);
        String guid = main.vplug.getGuid();
        // The index URL gets guid, tsfc=0 and devtoken filled in, in that order.
        assertEquals("http://localhost:18080/index?guid=" + guid + "&tsfc=0&devtoken=" + main.vplug.getDevtokenNew(),
                web().getLastLoadedUrl());
        assertEquals(guid, web().getLastAdditionalHttpHeaders().get("CLIENTGUID"));
    }

    @Test
    public void touchBeforeReadyStaysOnTop() {
        device.start();
        device.touch();
        device.run(1);
        // Touching before the handshake ends creates no web view.
        assertEquals(null, device.webView());
    }

    @Test
    public void backendDownShowsErrorAndOkEndsApp() {
        // With the backend stopped, the first step fails, and OK on the error dialog ends the app.
        backend.stop();
        startApp();
        assertEquals("/初期化に失敗しました。\nアプリを終了します。", dialogText());
        device.button(android.app.AlertDialog.BUTTON_POSITIVE);
        device.run(1);
        assertTrue(device.ended);
    }

    @Test
    public void unknownUserAnswersNgAndShowsError() throws Exception {
        // The first launch saves a guid that the new backend does not know, so the later user-info
        // fetch fails.
        startApp();
        backend.stop();
        backend = new Backend(Backend.PORT, null);
        device = new Device();
        startApp();
        assertFalse(main().vplug.canStart());
        assertEquals("/ユーザー情報取得に失敗しました。\nアプリを終了します。", dialogText());
        assertTrue(main().vplug.hasGetUserinfoError());
    }

    /** The backend stand-in, with this path answering this text. */
    private void backendAnswering(String path, String text) throws IOException {
        backend.stop();
        backend = new Backend(Backend.PORT, null) {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    super.handle(exchange);
                    return;
                }
                // The length sent is the character count, so the texts passed in are plain ASCII
                // to match their byte count.
                exchange.sendResponseHeaders(200, text.length());
                exchange.getResponseBody().write(text.getBytes());
                exchange.close();
            }
        };
    }

    @Test
    public void answerWithoutItsFieldsShowsTheStepsError() throws IOException {
        // A turnon reply with empty data fails the first step.
        backendAnswering("/turnon", "{\"data\":{}}");
        startApp();
        assertEquals("/初期化に失敗しました。\nアプリを終了します。", dialogText());

        // A create_user reply of OK without its fields fails registration, and this does not set
        // the user-info error flag.
        backendAnswering("/create_user", "{\"result\":\"OK\",\"data\":{}}");
        device = new Device();
        startApp();
        assertEquals("/ユーザー登録に失敗しました。\nアプリを終了します。", dialogText());
        assertFalse(main().vplug.hasGetUserinfoError());

        // An empty userinfo reply does not affect the first run, which only creates the user; the
        // next launch fetches user info and fails.
        backendAnswering("/userinfo", "{\"result\":\"OK\",\"data\":{}}");
        device = new Device();
        assertTrue(startApp().vplug.canStart());
        device = new Device();
        startApp();
        assertEquals("/ユーザー情報取得に失敗しました。\nアプリを終了します。", dialogText());
    }

    @Test
    public void dialogAnswerShowsCaution() {
        // A CAUTION answer shows its title and message with a single OK button and stops the
        // start.
        backend.notice = "{\"type\":\"CAUTION\",\"title\":\"お知らせ\",\"message\":\"メンテナンス中です\"}";
        startApp();
        assertEquals("お知らせ/メンテナンス中です", dialogText());
        assertEquals("OK", dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(main().vplug.canStart());
    }

    @Test
    public void noticeWithUserInfoIsShownOnceAndStartGoesOn() {
        // The NOTICE is not shown on the first run, which only creates the user; it appears when
        // change-top fetches user info, and after OK start-up goes on to the top screen. Only one
        // dialog is shown in the whole test.
        backend.notice = "{\"type\":\"NOTICE\",\"title\":\"Notice\",\"message\":\"Sale today\"}";
        enter();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        vplug("view", "{\"action\":\"change-top\"}");
        device.run(10);
        assertEquals("Notice/Sale today", dialogText());
        device.button(android.app.AlertDialog.BUTTON_POSITIVE);
        device.run(5);
        assertFalse(dialog().isShowing());
        assertEquals(View.VISIBLE, main().findViewById(R.id.start_front).getVisibility());
        device.touch();
        device.run(3);
        assertTrue(web().getLastLoadedUrl().startsWith("http://localhost:18080/index?guid="));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void restartAppStartsTheNamedMainActivity() {
        MainActivity main = startApp();
        // restartApp destroys the current MainActivity and starts a new one.
        Vest.restartApp();
        device.run(1);
        assertTrue(main.isDestroyed());
        assertNotSame(main, device.top());
        assertTrue(device.top() instanceof MainActivity);
    }
}
