/*
 * Checks push handling: the device token reaches the page URL and Vplug, and a refreshed token
 * replaces it. Incoming messages post a notification only when they carry a notification payload.
 * notifications reads what the app posted, through the shadow NotificationManager.
 */
package jp.co.veltarix.davr;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import jp.co.veltarix.dev.vplug.Vplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 push: the device token, token refresh and messages. */
public class PushTest extends AppTestBase {

    private List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void tokenReachesUrlsAndVplugFileAndRefreshReplacesIt() {
        Vplug vplug = enter().vplug;
        String token = vplug.getDevtokenNew();
        assertFalse(token.isEmpty());
        // The token is appended last to the index URL, as devtoken.
        assertTrue(web().getLastLoadedUrl().endsWith("&devtoken=" + token));
        assertEquals(token, vplug.getDevtoken());

        // A refreshed token updates both the stored token and any URL built afterwards.
        device.token("refreshed");
        device.run(1);
        assertEquals("refreshed", vplug.getDevtoken());
        assertTrue(vplug.getUrl("index").endsWith("&devtoken=refreshed"));
    }

    @Test
    public void notificationPayloadPostsNotificationDataAlonePostsNone() {
        startApp();
        // A data-only message posts nothing.
        device.message(new RemoteMessage("sender", Collections.singletonMap("k", "v"), null));
        assertTrue(notifications().isEmpty());

        device.push("タイトル", "本文");
        Notification notification = notifications().get(0);
        assertEquals("タイトル", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本文", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification goes to the default channel with the app's small icon.
        assertEquals("default", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_ic_notification, notification.getSmallIcon().getResId());
    }
}
