package jp.co.veltarix.dev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import jp.co.veltarix.dev.vplug.App;

/**
 * Hands mail and web pages on to the device's own apps.
 */
public class Helper {

    /**
     * Asks for the mail app with the options' to, subject and body; without an address, asks nothing.
     */
    public static void mail(Activity activity, HashMap<String, String> options) {
        String to = App.choose(options, "to");
        if (to == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, App.choose(options, "subject", ""));
        intent.putExtra(Intent.EXTRA_TEXT, App.choose(options, "body", ""));
        activity.startActivity(intent);
    }

    public static void browser(Context context, String url, boolean terminate) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (terminate) {
            Vest.terminateApp();
        }
    }
}
