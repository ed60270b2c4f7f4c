// Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid): this install's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
