/*
 * Robolectric test that writes through the SDK's storage helpers and reads each value back: a
 * JSON-backed local file, a debug setting, shared preferences, a string resource, JSON list
 * helpers and a log file. Both tests call App.setConfig before the parts that go through App, and
 * the first also registers a Vplug before changing its debug setting.
 */
package jp.co.veltarix.davr;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.veltarix.dev.utils.SPManager;
import jp.co.veltarix.dev.vplug.App;
import jp.co.veltarix.dev.vplug.Local;
import jp.co.veltarix.dev.vplug.Logging;
import jp.co.veltarix.dev.vplug.StringResource;
import jp.co.veltarix.dev.vplug.Vplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J16 SDK storage for callers. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesAndTextSavedAndReadBack() throws Exception {
        Local local = new Local(context, "local.json");
        // A local file with nothing saved yet reads as an empty JSON object, "{}".
        assertEquals("{}", local.readText());
        local.save("key", "値");
        assertEquals("値", local.read("key"));
        local.save("line 1\nline 2\n");
        // Saving with one argument replaces the whole text, so the key saved above is gone and the
        // new text reads back exactly, newlines included.
        assertEquals("line 1\nline 2\n", local.readText());

        App.setConfig(context);
        Vplug vplug = new Vplug(context);
        App.setVplug(vplug);
        vplug.setDebugSetting("server", "local");
        // A fresh Vplug reads the setting, so it outlives the instance that wrote it.
        assertEquals("local", new Vplug(context).getDebugSetting("server"));

        SPManager.savePref(context, "pref", "v");
        assertEquals("v", SPManager.getPref(context, "pref"));
        assertTrue(SPManager.isValue(context, "pref"));
        SPManager.removePref(context, "pref");
        assertNull(SPManager.getPref(context, "pref"));
        assertFalse(SPManager.isValue(context, "pref"));

        StringResource.LoadResrouce(context);
        assertEquals("OK", StringResource.getString(android.R.string.ok));

        JSONObject list = App.addJSON(App.addJSON(new JSONObject(), new JSONObject("{\"id\":\"a\"}")), new JSONObject("{\"id\":\"b\"}"));
        // Entry b, added second, ends up under key "0" once the entry whose id is a is removed.
        assertEquals("{\"0\":{\"id\":\"b\"}}", App.removeJSON(list, "id", "a").toString());
        // An empty second string adds nothing, and the first string comes back parsed as an
        // object.
        assertEquals("{\"id\":\"a\"}", App.addJSON("{\"id\":\"a\"}", "").toString());
    }

    @Test
    public void logAppendsOneLinePerAdd() {
        App.setConfig(context);
        Logging log = new Logging(context, "log.txt");
        log.add("first");
        log.add("second", "tag");
        String[] lines = log.getFile().readText().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]first"));
        // Each add writes one line: a bracketed timestamp, then the tag in brackets when one is
        // given, then the message.
        assertTrue(lines[1].matches("\\[[^]]+\\]\\[tag\\]second"));
    }
}
