// Stand-in for the Twilio Sync SDK's LibLoader, which loads its native library. Here the native
// layer is a Robolectric shadow (ShadowSyncClient), so there is no library to load. The Twilio Sync
// SDK is not served, and its service is a server.
package com.twilio.sync.internal;

import android.content.Context;

public class LibLoader {
    public static void loadNativeLibraries(Context context) {
    }

    public static void loadNativeLibraries() {
    }
}
