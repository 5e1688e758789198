/*
 * Drives the running app through the mail, view, transfer and caution-close paths, then checks
 * which intents the device recorded and what state Vplug ends in. Each test starts the app with
 * enter or startApp, sends vplug links or presses dialog buttons, and advances the device clock so
 * the background requests finish. The transfer test first creates a second account on the local
 * backend over plain HTTP and gets its transfer id and password, so the app can take that account
 * over.
 */
package jp.co.veltarix.davr;

import android.content.Intent;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import device.Device;
import jp.co.veltarix.dev.vplug.Vplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** J8 mail, J9 account transfer, J10 back to top, J4's caution close actions. */
public class HelperTest extends AppTestBase {

    private static void assertMail(Intent intent, String to, String subject, String body) {
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:" + to, intent.getDataString());
        assertEquals(subject, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailActionAndMailtoLinkAskForTheMailApp() {
        enter();
        // This link has an address, so it yields an intent; the next one has no "to" and yields
        // none, which is why only two intents are counted.
        vplug("mail", "{\"action\":\"send\",\"to\":\"a@example.com\",\"subject\":\"件名\",\"body\":\"本文\"}");
        vplug("mail", "{\"action\":\"send\"}");
        // A plain mailto link from the page also reaches the mail app, with an empty subject and
        // body.
        device.link("mailto:b@example.com");
        device.run(1);
        assertEquals(2, device.intents.size());
        assertMail(device.intents.get(0), "a@example.com", "件名", "本文");
        assertMail(device.intents.get(1), "b@example.com", "", "");
    }

    @Test
    public void changeTopBuildsTopScreenAgainThroughUserInfo() {
        MainActivity first = enter();
        // After the first install the session id is empty; change-top rebuilds the top screen in a
        // new activity, which fetches user info and gets one.
        assertEquals("", first.vplug.getSessionId());
        vplug("view", "{\"action\":\"change-top\"}");
        device.run(25);
        assertTrue(first.isDestroyed());
        MainActivity second = main();
        assertNotSame(first, second);
        assertTrue(second.vplug.canStart());
        assertFalse(second.vplug.getSessionId().isEmpty());
    }

    @Test
    public void transferMovesAccountHereOrShowsError() throws Exception {
        HttpURLConnection other = (HttpURLConnection) new URL("http://localhost:18080/create_user").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write("{}".getBytes());
        // Scanner.next reads the reply up to the first whitespace, and the regex keeps only the
        // guid value.
        String guid = new Scanner(other.getInputStream()).next().replaceAll(".*\"guid\":\"([^\"]+)\".*", "$1");
        // pair[0] is used as the transfer id and pair[1] as the password in the submit below.
        String[] pair = backend.transferPair(guid);

        MainActivity first = enter();
        // A local purchase record that the transfer must clear, as the purchase count of zero
        // shows.
        first.vplug.addPurchase("r1", "item", "receipt", "open");
        vplug("transfer", "{\"action\":\"submit\",\"tsfid\":\"" + pair[0] + "\",\"pwd\":\"" + pair[1] + "\"}");
        device.run(25);
        Vplug vplug = main().vplug;
        assertNotSame(first, main());
        assertEquals(guid, vplug.getGuid());
        assertEquals(1, vplug.getTransferCount());
        assertEquals(0, vplug.purchase.getCount());
        assertTrue(vplug.canStart());

        device.touch();
        device.run(2);
        // A wrong password shows the failure dialog and keeps the guid that the earlier transfer
        // set.
        vplug("transfer", "{\"action\":\"submit\",\"tsfid\":\"" + pair[0] + "\",\"pwd\":\"wrong\"}");
        assertEquals("/ユーザー引き継ぎに失敗しました。\nアプリを終了します。", dialogText());
        assertEquals(guid, vplug.getGuid());
    }

    /** Starts the app with turnon answering DIALOG with this data, and presses OK. */
    private Device caution(String data) {
        backend.notice = data;
        // Each case gets a new device, so its intents list and ended flag start fresh; this is why
        // the count below is 1.
        device = new Device();
        startApp();
        device.button(android.app.AlertDialog.BUTTON_POSITIVE);
        device.run(1);
        return device;
    }

    @Test
    public void cautionCloseActions() {
        caution("{\"message\":\"m\",\"action\":\"webview\",\"url\":\"http://localhost:18080/index\"}");
        assertEquals("http://localhost:18080/index", main().vplug.getWebViewUrl());
        assertTrue(main().vplug.isWebViewReload());

        // Without close, the browser opens and the app keeps running; with close set to terminate,
        // the app also ends.
        caution("{\"message\":\"m\",\"action\":\"browser\",\"url\":\"http://localhost:18080/reauth\"}");
        assertEquals(Intent.ACTION_VIEW, device.intents.get(0).getAction());
        assertEquals("http://localhost:18080/reauth", device.intents.get(0).getDataString());
        assertFalse(device.ended);
        caution("{\"message\":\"m\",\"action\":\"browser\",\"url\":\"http://localhost:18080/reauth\",\"close\":\"terminate\"}");
        assertEquals(1, device.intents.size());
        assertTrue(device.ended);

        caution("{\"message\":\"m\",\"action\":\"mail\",\"to\":\"c@example.com\",\"subject\":\"s\",\"body\":\"b\"}");
        assertMail(device.intents.get(0), "c@example.com", "s", "b");

        // A caution with only close set to terminate ends the app without any other action.
        caution("{\"message\":\"m\",\"close\":\"terminate\"}");
        assertTrue(device.ended);
    }
}
