// Stand-in for the Twilio Sync SDK's native layer behind SyncClient's native methods: a Robolectric
// shadow of com.twilio.sync.SyncClient, listed under shadows= in robolectric.properties, working
// against the in-process service of InProcessSyncService. The SDK's native library is not served
// and its service is a server. An empty token is refused through the create listener, and answers
// arrive on the main looper, as a network answer would.
package com.twilio.sync;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SyncClient.class)
public class ShadowSyncClient {
    private static long handles;
    private static int nativeLogLevel;

    @RealObject
    private SyncClient client;

    private final Handler main = new Handler(Looper.getMainLooper());
    private SyncClient.ConnectionState state = SyncClient.ConnectionState.CONNECTING;
    private SyncClient.ConnectionStateListener connectionListener;

    @Implementation
    protected long nativeInit(final String token, String region, String userAgent, SharedPreferences sharedPreferences,
                              String certFile, final SuccessListener<SyncClient> successListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Only a blank token is refused here, and any other string connects; the real
                // Twilio Sync service checks the access token's signature and expiry on its server
                // and would refuse a made-up one.
                if (isBlank(token)) {
                    setState(SyncClient.ConnectionState.DENIED);
                    successListener.onError(new ErrorInfo(ErrorInfo.INVALID_ACCESS_TOKEN, "The access token is empty"));
                } else {
                    setState(SyncClient.ConnectionState.CONNECTED);
                    successListener.onSuccess(client);
                }
            }
        });
        synchronized (ShadowSyncClient.class) {
            return ++handles;
        }
    }

    @Implementation
    protected void nativeOpenStream(final Options options, final StreamObserver observer,
                                    final SuccessListener<Stream> successListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (refused(successListener)) {
                    return;
                }
                Stream stream = InProcessSyncService.openStream(options.getUniqueName(), client, observer);
                observer.onOpened(stream);
                successListener.onSuccess(stream);
            }
        });
    }

    @Implementation
    protected void nativeOpenMap(final Options options, final MapObserver observer,
                                 final SuccessListener<Map> successListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (refused(successListener)) {
                    return;
                }
                Map map = InProcessSyncService.openMap(options.getUniqueName(), client, observer);
                observer.onOpened(map);
                successListener.onSuccess(map);
            }
        });
    }

    @Implementation
    protected void nativeSetConnectionListener(SyncClient.ConnectionStateListener listener) {
        connectionListener = listener;
    }

    @Implementation
    protected SyncClient.ConnectionState getConnectionState() {
        return state;
    }

    @Implementation
    protected void updateToken(final String token, final SuccessListener<Void> successListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isBlank(token)) {
                    successListener.onError(new ErrorInfo(ErrorInfo.INVALID_ACCESS_TOKEN, "The access token is empty"));
                } else {
                    setState(SyncClient.ConnectionState.CONNECTED);
                    successListener.onSuccess(null);
                }
            }
        });
    }

    @Implementation
    protected void reconnect() {
        if (state == SyncClient.ConnectionState.CONNECTED) {
            setState(SyncClient.ConnectionState.CONNECTING);
            setState(SyncClient.ConnectionState.CONNECTED);
        }
    }

    @Implementation
    protected void nativeShutdown() {
        InProcessSyncService.shutDown(client);
        setState(SyncClient.ConnectionState.DISCONNECTED);
    }

    @Implementation
    protected void nativeDispose() {
        // Only the listener is dropped, since this shadow holds no native resources, whereas the
        // real SDK frees its native client here.
        connectionListener = null;
    }

    @Implementation
    protected static void nativeSetLogLevel(int level) {
        nativeLogLevel = level;
    }

    private boolean refused(SuccessListener<?> listener) {
        if (state == SyncClient.ConnectionState.CONNECTED) {
            return false;
        }
        listener.onError(new ErrorInfo(ErrorInfo.CLIENT_SHUT_DOWN, "The Sync client is " + state));
        return true;
    }

    private void setState(SyncClient.ConnectionState newState) {
        state = newState;
        if (connectionListener != null) {
            connectionListener.onConnectionStateChanged(newState);
        }
    }

    private static boolean isBlank(String token) {
        return token == null || token.trim().isEmpty();
    }
}
