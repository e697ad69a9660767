package com.lanvario.pro.call;

import com.google.firebase.messaging.RemoteMessage;

import io.invertase.firebase.messaging.RNFirebaseMessagingService;

public class CallMessagingService extends RNFirebaseMessagingService {

    private static final String TAG = "CallMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // VOIP messages are consumed by LanvarioCallsManager; every other message falls through to
        // the React Native Firebase handler.
        if (!LanvarioCallsManager.handleRemoteMessage(this, message)) {
            // Allow default handler to deal with this
            super.onMessageReceived(message);
        }
    }

}
