// Stand-in for the push service (not served here): the token of this install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
