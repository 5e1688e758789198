/*
 * Receives Firebase Cloud Messaging callbacks: an incoming message is logged, a data payload leads
 * to scheduleJob, and a notification payload is shown as a local system notification. A refreshed
 * registration token is handed straight to App.vplug. All logging goes through App.Log, which
 * prints only after App.checkDebuggable has found the app debuggable.
 */
package jp.co.veltarix.dev.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.veltarix.dev.R;
import jp.co.veltarix.dev.vplug.App;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getFrom() is the sender of the message.
        App.Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            App.Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            App.Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Body and title are shown as they arrive, and either may be null.
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
        }
    }

    /**
     * Called if the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {

        App.Log.d(TAG, "Refreshed token: " + token);

        // App.vplug must already be set through App.setVplug before a token arrives, or this call
        // fails with a NullPointerException.
        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        App.Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Hands the new token to the Vplug instance.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        App.vplug.setDevtokenNew(token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String messageTitle) {
        // The channel id comes from resources, so the builder and the channel created below share
        // the same id.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android O and later the channel's importance governs how the notification is
        // presented; setPriority matters only on older versions.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs an existing channel, so the channel is created
        // before notify; creating one that already exists does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Because the id is a fixed 0, each new notification replaces the one still shown rather
        // than stacking beside it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
