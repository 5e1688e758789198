/*
 * Checks how the entered page's vplug commands act on the web view and dialogs, plus the Back key
 * and VplugManager's URL parsing. Most tests enter the page, send a command through the base
 * class's vplug helper, and read what the shadow web view last loaded or evaluated. callback sends
 * a setting command and returns the script run in answer, so each check compares the whole call
 * text, callback name included.
 */
package jp.co.veltarix.davr;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;

import jp.co.veltarix.dev.Vest;
import jp.co.veltarix.dev.vplug.Vplug;
import jp.co.veltarix.dev.vplug.VplugManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J5 settings, J6 navigation, J7 alerts, J13 the JavaScript bridge, J14 BACK; vplug URL parsing. */
public class PageTest extends AppTestBase {

    private String callback(String json) {
        vplug("setting", json);
        return web().getLastEvaluatedJavascript();
    }

    @Test
    public void settingActionsAnswerTheCallback() {
        Vplug vplug = enter().vplug;
        // Values come back as JSON with slashes escaped, as the URL cases show; key1 and key2
        // reach two levels into the turnon data.
        assertEquals("cb({\"value\":\"" + vplug.getGuid() + "\"});", callback("{\"action\":\"get-vplug\",\"key\":\"guid\",\"callback\":\"cb\"}"));
        assertEquals("cb({\"value\":\"davr\"});", callback("{\"action\":\"get-turnon\",\"key\":\"app_name\",\"callback\":\"cb\"}"));
        assertEquals("cb({\"value\":\"http:\\/\\/localhost:18080\\/purchase\"});",
                callback("{\"action\":\"get-turnon\",\"key1\":\"urls\",\"key2\":\"purchase\",\"callback\":\"cb\"}"));
        // get-url fills the current guid into the stored transfer_page URL.
        assertEquals("cb({\"value\":\"http:\\/\\/localhost:18080\\/transfer_page?guid=" + vplug.getGuid() + "\"});",
                callback("{\"action\":\"get-url\",\"key\":\"transfer_page\",\"callback\":\"cb\"}"));
        assertEquals("cb({\"value\":\"davr\\/1.0 (davr; jp.co.veltarix.davr)\"});", callback("{\"action\":\"get-user_agent\",\"callback\":\"cb\"}"));
        // A dotted callback name is accepted and used as written.
        assertEquals("app.cb({\"value\":\"davr\"});", callback("{\"action\":\"get-config\",\"key\":\"AppId\",\"callback\":\"app.cb\"}"));
    }

    @Test
    public void badCallbackNameRunsNothing() {
        enter();
        // A callback name that holds other script makes the app evaluate nothing, so the last
        // evaluated script stays null.
        assertNull(callback("{\"action\":\"get-config\",\"key\":\"AppId\",\"callback\":\"alert(1);x\"}"));
    }

    @Test
    public void webviewActionsNavigate() {
        Vplug vplug = enter().vplug;
        vplug("webview", "{\"action\":\"load\",\"url\":\"http://localhost:18080/reauth?guid=x\"}");
        assertEquals("http://localhost:18080/reauth?guid=x", web().getLastLoadedUrl());
        // Loads made by the app carry the guid in the CLIENTGUID header.
        assertEquals(vplug.getGuid(), web().getLastAdditionalHttpHeaders().get("CLIENTGUID"));
        vplug("webview", "{\"action\":\"reauth\",\"query\":\"token=1\"}");
        // reauth builds the reauth URL with the guid, then appends the given query after an
        // ampersand.
        assertEquals("http://localhost:18080/reauth?guid=" + vplug.getGuid() + "&token=1", web().getLastLoadedUrl());
        vplug("webview", "{\"action\":\"init\"}");
        assertEquals(vplug.getUrl("index"), web().getLastLoadedUrl());
        vplug("webview", "{\"action\":\"reload\"}");
        vplug("webview", "{\"action\":\"back\"}");
        vplug("webview", "{\"action\":\"forward\"}");
        // Each of reload, back and forward reaches the web view exactly once.
        assertEquals(1, web().getReloadInvocations());
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(1, web().getGoForwardInvocations());
        // An ordinary http link loads in the same web view.
        device.link("http://localhost:18080/transfer_page");
        assertEquals("http://localhost:18080/transfer_page", web().getLastLoadedUrl());
        // An unknown controller is ignored, so the last load is still the transfer page.
        vplug("unknown", "{\"action\":\"load\",\"url\":\"http://localhost:18080/x\"}");
        assertEquals("http://localhost:18080/transfer_page", web().getLastLoadedUrl());
    }

    @Test
    public void alertsShowTitleAndMessage() {
        enter();
        vplug("alert", "{\"message\":\"本文\",\"title\":\"題名\"}");
        assertEquals("題名/本文", dialogText());
        vplug("javascript", "{\"action\":\"alert\",\"message\":\"say \\\"hi\\\"\"}");
        // The message is embedded as a script string with its inner quotes escaped.
        assertEquals("alert(\"say \\\"hi\\\"\");", web().getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeAnswersOnlyInDebuggableBuilds() {
        enter();
        // In a non-debuggable install the posted bridge message gets no answer.
        device.post("{\"a\":1}");
        device.run(1);
        assertNull(web().getLastEvaluatedJavascript());

        device = new device.Device();
        // A debuggable install shows the debug text, and the bridge answers the same post with the
        // script asserted below.
        device.install(true);
        MainActivity main = startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.debugText).getVisibility());
        device.touch();
        device.run(1);
        device.post("{\"a\":1}");
        device.run(1);
        assertEquals("vplug_callback2({\"value\":\"sample\"});", web().getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackThenAsksToQuit() {
        MainActivity main = enter();
        device.link("http://localhost:18080/transfer_page");
        device.run(1);
        // The first Back goes back in web history and keeps the same activity; the second asks
        // whether to quit.
        device.back();
        device.run(1);
        assertEquals(1, web().getGoBackInvocations());
        assertSame(main, device.top());

        device.back();
        device.run(1);
        assertEquals("終了/終了しますか？", dialogText());
        // Negative keeps the app running; a third Back followed by positive ends it.
        device.button(AlertDialog.BUTTON_NEGATIVE);
        device.run(1);
        assertSame(main, device.top());
        assertFalse(main.isFinishing());

        device.back();
        device.run(1);
        device.button(AlertDialog.BUTTON_POSITIVE);
        device.run(1);
        assertTrue(device.ended);
    }

    @Test
    public void vplugUrlParsing() throws Exception {
        // "?>?" encodes to "Pz4/": the Base64 text holds a '/'
        VplugManager manager = new VplugManager("vplug://alert/eyJ0aXRsZSI6Ij8+PyJ9");
        assertTrue(manager.isVplugScheme());
        assertEquals("alert", manager.getController());
        assertEquals("?>?", manager.getParams("title"));
        assertEquals("", manager.getParams("missing"));
        assertEquals("{title=?>?}", manager.getParams().toString());

        // Payloads the parser cannot read give an empty parameter map instead of an exception.
        VplugManager broken = new VplugManager("vplug://alert/bm90IGpzb24=");
        assertTrue(broken.getParams().isEmpty());
        assertTrue(new VplugManager("vplug://alert/a").getParams().isEmpty());
        // A URL with no payload part still yields its controller.
        assertEquals("reload", new VplugManager("vplug://reload").getController());

        // For a URL without the vplug scheme, the scheme check is false, lookups return an empty
        // string, and vplugExec reports that it did not handle the link.
        VplugManager link = new VplugManager("https://localhost/page");
        assertFalse(link.isVplugScheme());
        assertEquals("", link.getParams("title"));
        assertFalse(Vest.vplugExec(link));
    }
}
