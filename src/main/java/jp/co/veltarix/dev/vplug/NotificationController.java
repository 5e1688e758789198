/*
 * Asks Firebase Instance ID for this device's push token in the background and, once the task
 * completes successfully, hands the token to the given Vplug. A failure is logged and the Vplug is
 * left unchanged.
 */
package jp.co.veltarix.dev.vplug;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class NotificationController {

    public static void setupDevtoken(final Vplug vplug) {
        // The listener runs when the task completes, after setupDevtoken has already returned.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            // This uses android.util.Log directly, so it prints even when App's
                            // debug flag is off.
                            Log.w("setupDevtoken", "getInstanceId failed", task.getException());
                            return;
                        }

                        String devtoken = task.getResult().getToken();
                        // A null token is passed on as "" so Vplug never receives null from here.
                        devtoken = (devtoken == null) ? "" : devtoken;
                        Log.d("NotificationController", devtoken);
                        vplug.setDevtokenNew(devtoken);
                    }
                });
    }

}
