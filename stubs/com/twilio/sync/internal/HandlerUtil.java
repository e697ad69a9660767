// Stand-in for the Twilio Sync SDK's HandlerUtil. The Twilio Sync SDK is not served, and its
// service is a server.
package com.twilio.sync.internal;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {
    /** A handler on the calling thread's looper, or on the main looper if it has none. */
    public static Handler setupListenerHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }
}
