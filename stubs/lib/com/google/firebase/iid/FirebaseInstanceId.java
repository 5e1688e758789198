// Stand-in for the push service (not served here): the instance id, whose task completes at once with
// a token made at random for this install.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The push service issues a new token for this install; the device stand-in then delivers it. */
    public void refresh(String token) {
        this.token = token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>(() -> this.token);
    }
}
