// Stand-in for Firebase Messaging's FirebaseMessagingService: the service the system starts for
// com.google.firebase.MESSAGING_EVENT and hands each push to (see RemoteMessage for why).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
