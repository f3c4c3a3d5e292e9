/* Stand-in for Firebase Instance ID (a messaging service, not served in a version that fits this code): see README. */
package com.google.firebase.iid;

import java.util.UUID;

/** Issues this app instance's registration token once and keeps giving it. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
