/* Stand-in for Firebase Cloud Messaging (a messaging service, not served in a version that fits this code): see README. */
package com.google.firebase.messaging;

import java.util.Map;

/** One delivered message: its sender and its data payload. */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    /** The payload itself, which the receiver may change. */
    public Map<String, String> getData() {
        return data;
    }
}
