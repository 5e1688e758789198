/*
 * Wraps LocalBroadcastManager as an in-process publish and subscribe channel that uses each
 * NotificationType's enum name as the intent action. A receiver added with addObserver gets every
 * later postNotification of that type, with the bundle as intent extras. It keeps getting them
 * until removeObserver unregisters it from all its types.
 */
package jp.co.veltarix.dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Delivers a posted notification to the receivers observing its type, within the app.
 */
public class NotificationCenter {

    public static void addObserver(Context context, NotificationType type, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(type.name()));
    }

    public static void removeObserver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void postNotification(Context context, NotificationType type, Bundle userInfo) {
        Intent intent = new Intent(type.name());
        if (userInfo != null) {
            intent.putExtras(userInfo);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
