// Stand-in for react-native-firebase's RNFirebaseMessagingService, which is built on Firebase
// Messaging (see RemoteMessage for why that is not served). It is the default handler for a push:
// it hands the message on to the JS side as a local broadcast.
package io.invertase.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RNFirebaseMessagingService extends FirebaseMessagingService {
    public static final String MESSAGE_EVENT = "messaging-message";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        Intent event = new Intent(MESSAGE_EVENT);
        event.putExtra("message", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
