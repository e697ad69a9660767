// Stand-in for Firebase Messaging's RemoteMessage: a push message with its data. The push service
// is a server, and the served firebase-messaging brings AndroidX, whose resources clash with the
// support library in aapt.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
