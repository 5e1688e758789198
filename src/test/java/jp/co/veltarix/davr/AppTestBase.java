package jp.co.veltarix.davr;

import android.app.AlertDialog;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

import backend.Backend;
import device.Device;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app on the device stand-in against the backend stand-in, in simulated time. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;
    protected Device device;

    @Before
    public void setUp() throws IOException {
        backend = new Backend(Backend.PORT, null);
        device = new Device();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Starts the app and runs it through the start-up handshake. */
    protected MainActivity startApp() {
        device.start();
        device.run(25);
        return main();
    }

    /** Starts the app and touches the top screen to enter the page. */
    protected MainActivity enter() {
        startApp();
        device.touch();
        device.run(2);
        return main();
    }

    protected MainActivity main() {
        return (MainActivity) device.top();
    }

    protected ShadowWebView web() {
        return shadowOf(device.webView());
    }

    protected AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String dialogText() {
        return shadowOf(dialog()).getTitle() + "/" + shadowOf(dialog()).getMessage();
    }

    /** The page navigates to vplug://controller/ with the JSON text encoded. */
    protected void vplug(String controller, String json) {
        device.link("vplug://" + controller + "/" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
        device.run(2);
    }
}
