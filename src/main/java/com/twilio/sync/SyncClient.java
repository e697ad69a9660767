package com.twilio.sync;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.twilio.sync.internal.HandlerUtil;
import com.twilio.sync.internal.LibLoader;
import com.twilio.sync.internal.Logger;
import com.twilio.sync.internal.SuccessListenerForwarder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Java wrapper around a native sync client. It is built only through create(), holds the native
 * handle until dispose(), and watches app lifecycle to reconnect after backgrounding.
 */
public class SyncClient implements Disposable {

    /**
     * Connection state for the @SyncClient
     */
    public enum ConnectionState {
        /** Trying to establish a connection */
        CONNECTING(0),

        /** Connected */
        CONNECTED(1),

        /** Disconnected */
        DISCONNECTED(2),

        /** Connection has been denied */
        DENIED(3),

        /** Non-recoverable error */
        FATAL_ERROR(4);

        /**
         * Codes must stay unique, since fromInt returns the first match.
         */
        private final int value;

        ConnectionState(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any value outside the codes 0 to 4 declared above.
         */
        public static ConnectionState fromInt(final int value) {
            for (ConnectionState connectionState : values()) {
                if (connectionState.getValue() == value) {
                    return connectionState;
                }
            }
            return null;
        }
    }

    /** Callback interface for notification of a @SyncClient connection state change */
    public interface ConnectionStateListener {
        /**
         * Connection state has changed
         * @param newState the new connection state
         */
        void onConnectionStateChanged(ConnectionState newState);
    }

    /** Optional @SyncClient properties passed to @SyncClient.create() */
    public static class Properties {
        /** Region to be used for the connection **/
        private String region = null;

        protected Properties(final String region) {
            this.region = region;
        }

        /**
         * Get the selected region
         * @return the region
         */
        public String getRegion() {
            return region;
        }


        /** Builder for @SyncClient.Properties */
        public static class Builder {
            /**
             * Used when setRegion is never called. setRegion(null) stores null as given.
             */
            private String region = "us1";

            /**
             * Set the region.
             * Default is "us1"
             * @param region the region to use
             * @return the builder
             */
            public Builder setRegion(String region) {
                this.region = region;
                return this;
            }

            /**
             * Create the properties
             * @return the properties
             */
            public Properties createProperties() {
                return new Properties(region);
            }
        }

        /**
         * Get a properties builder
         * @return the builder
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Get default properties
         * @return the default properties
         */
        public static Properties defaultProperties() {
            return builder().createProperties();
        }
    }

    /**
     * Create a @SyncClient
     * @param context The caller's context
     * @param token The authentication token used to connect
     * @param properties Optional properties
     * @param completionListener Completion callback for the new client.
     */
    public static void create(@NonNull Context context, String token, Properties properties, final SuccessListener<SyncClient> completionListener) {
        // Native libraries must be loaded before any JNI call, including nativeSetLogLevel and
        // nativeInit in the constructor.
        LibLoader.loadNativeLibraries(context);
        dumpSdkVersion();
        nativeSetLogLevel(Logger.getLogLevel());
        // The new client is not returned here; callers receive it only through completionListener.
        new SyncClient(context, token, properties != null ? properties : Properties.defaultProperties(),
                new SuccessListenerForwarder<SyncClient>(completionListener));
    }

    /**
     * Shutdown client and release resources. No other methods can be called after.
     */
    public void shutdown() {
        checkDisposed("shutdown");

        // Listeners are unregistered before the native shutdown so no foreground callback calls
        // reconnect() on a released handle. A second shutdown() throws from checkDisposed, because
        // dispose() sets isDisposed.
        synchronized (this) {
            unregisterLifecycleListeners();
            nativeShutdown();
            dispose();
        }
    }

    /**
     * Open a @Document
     * @param options Options describing the @Document
     * @param documentObserver Document events will be sent though this observer
     * @param completionListener Completion callback for the document.
     */
    public void openDocument(Options options, DocumentObserver documentObserver, final SuccessListener<Document> completionListener) {
        checkDisposed("openDocument");
        nativeOpenDocument(options, documentObserver, new SuccessListenerForwarder<Document>(completionListener));
    }

    /**
     * Open a @List
     * @param options Options describing the @List
     * @param listObserver List events will be sent though this observer
     * @param completionListener Completion callback for the list.
     */
    public void openList(Options options, ListObserver listObserver, final SuccessListener<List> completionListener) {
        checkDisposed("openList");
        nativeOpenList(options, listObserver, new SuccessListenerForwarder<List>(completionListener));
    }

    /**
     * Open a @Map
     * @param options Options describing the @Map
     * @param mapObserver Map events will be sent though this observer
     * @param completionListener Completion callback for the map.
     */
    public void openMap(Options options, MapObserver mapObserver, final SuccessListener<Map> completionListener) {
        checkDisposed("openMap");
        nativeOpenMap(options, mapObserver, new SuccessListenerForwarder<Map>(completionListener));
    }

    /**
     * Open a @Stream
     * @param options Options describing the @Stream
     * @param streamObserver Stream events will be sent though this observer
     * @param completionListener Completion callback for the stream.
     */
    public void openStream(Options options, StreamObserver streamObserver, final SuccessListener<Stream> completionListener) {
        checkDisposed("openStream");
        nativeOpenStream(options, streamObserver, new SuccessListenerForwarder<Stream>(completionListener));
    }

    /**
     * Set a connection state listener.
     * @param listener the connection state listener
     */
    public void setConnectionStateListener(ConnectionStateListener listener) {
        // A null listener is still wrapped and handed to native code; the forwarder then drops
        // every event. There is no disposed check here.
        this.listener = new ConnectionStateListenerForwarder(listener);
        nativeSetConnectionListener(this.listener);

        if (listener != null) {
            // This first report runs synchronously on the caller's thread. Later changes arrive
            // through the forwarder's handler.
            listener.onConnectionStateChanged(getConnectionState());
        }
    }

    /**
     * Sets the threshold for log messages.
     * Only log messages equal to or greater than the threshold will be posted.
     * @param level - the log level. One of Log.DEBUG, Log.INFO, Log.WARN, etc
     */
    public static void setLogLevel(int level) {
        Logger.setLogLevel(level);
        LibLoader.loadNativeLibraries(); // Need native libraries before calling JNI below, so load libs now.
        nativeSetLogLevel(level);
    }

    /**
     * Get the current connection state
     * @return current connection state
     */
    public native ConnectionState getConnectionState();

    /**
     * Update the authentication token
     * @param token the new token
     * @param successListener Called when the token update completes.
     */
    public native void updateToken(String token, SuccessListener<Void> successListener);

    private SyncClient(Context context, String token, Properties properties, SuccessListener<SyncClient> successListener) {
        // Preferences file named after the application package, private to the app, and handed to
        // native code.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        // Copy the bundled root certificate into app storage so native code can read it by path
        try {
            // Looked up by name in the calling app's package, so the resource must be named
            // "rootcert" under raw in the merged app resources.
            int resourceId = context.getResources().getIdentifier("rootcert", "raw", context.getPackageName());
            InputStream inputStream = context.getResources().openRawResource(resourceId);
            FileOutputStream outputStream = context.openFileOutput("rootcert.pem", Context.MODE_PRIVATE);

            try {
                byte[] buffer = new byte[4096];
                int length;
                // Copies in 4 KB chunks until the stream reports nothing available or read()
                // returns -1. The finally block closes both streams even when a write fails.
                while (inputStream.available() > 0) {
                    length = inputStream.read(buffer);
                    if (length < 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                inputStream.close();
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            // Construction continues after a copy failure; only the log records it.
            logger.e("SSL certificate file not found - connections will fail");
        } catch (IOException e) {
            logger.e("Unable to install SSL certificate - connections will fail");
        }

        // Same file openFileOutput wrote, since both resolve under getFilesDir(). The path is
        // passed to native code even when the copy above failed.
        File certFile = new File(context.getFilesDir(), "rootcert.pem");

        // Assumes the application context is an Application; the cast throws otherwise.
        Application application = (Application)context.getApplicationContext();
        lifecycleListener = new LifecycleListener(application);
        lifecycleListener2 = new LifecycleListener2(application);

        // Native init gets the preferences, the certificate path and the version string as user
        // agent. A zero handle means failure, and the exception propagates out of create(), so the
        // completion listener is not the only failure path.
        nativeHandle = nativeInit(token, properties.getRegion(), getSdkVersion(), sharedPreferences, certFile.getAbsolutePath(), successListener);
        if (nativeHandle == 0) {
            unregisterLifecycleListeners();
            throw new IllegalStateException("Native init failed for " + SyncClient.class.getCanonicalName());
        }
    }

    /**
     * Forces the threshold to INFO so the version line is logged whatever level is set, then
     * restores it. Synchronized so concurrent calls cannot restore each other's saved level.
     */
    private static synchronized void dumpSdkVersion() {
        int originalLevel = Logger.getLogLevel();
        Logger.setLogLevel(Log.INFO);
        logger.i("Twilio Sync SDK version " + getSdkVersion());
        Logger.setLogLevel(originalLevel);
    }

    private native long nativeInit(String token, String region, String userAgent, SharedPreferences sharedPreferences, String certFile, SuccessListener<SyncClient> successListener);
    private native void nativeDispose();
    private native void nativeOpenDocument(Options options, DocumentObserver observer, SuccessListener<Document> successListener);
    private native void nativeOpenList(Options options, ListObserver observer, SuccessListener<List> successListener);
    private native void nativeOpenMap(Options options, MapObserver observer, SuccessListener<Map> successListener);
    private native void nativeOpenStream(Options options, StreamObserver observer, SuccessListener<Stream> successListener);
    private native void nativeSetConnectionListener(ConnectionStateListener listener);
    private native void nativeShutdown();

    private static native void nativeSetLogLevel(int level);

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in " + SyncClient.class.getSimpleName() + "#" + methodName);
        }
    }

    /**
     * Release native resources
     */
    @Override
    public void dispose() {
        // shutdown() has already unregistered both lifecycle listeners; a direct call does it here.
        checkDisposed("dispose");
        unregisterLifecycleListeners();
        nativeDispose();
        // Zeroed after release so the handle no longer refers to freed native state.
        nativeHandle = 0;
        isDisposed = true;
    }

    /**
     * Unregisters both lifecycle listeners once; later calls find them gone and do nothing.
     */
    private void unregisterLifecycleListeners() {
        if (lifecycleListener != null) {
            lifecycleListener.unregister();
            lifecycleListener = null;
            lifecycleListener2.unregister();
            lifecycleListener2 = null;
        }
    }

    public static String getSdkVersion() {
        return "0.7.1";
    }

    private native void reconnect();

    private class ConnectionStateListenerForwarder implements ConnectionStateListener {
        final Handler handler = HandlerUtil.setupListenerHandler();
        final ConnectionStateListener listener;

        ConnectionStateListenerForwarder(ConnectionStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConnectionStateChanged(final ConnectionState newState) {
            // Native callbacks are re-posted, so the user listener runs on the handler's thread
            // rather than the calling one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnectionStateChanged(newState);
                    }
                }
            });
        }
    }

    private final class LifecycleListener implements Application.ActivityLifecycleCallbacks {

        private Application application;

        LifecycleListener(Application application) {
            this.application = application;
            this.application.registerActivityLifecycleCallbacks(this);
            logger.d("Subscribed to ActivityLifecycleCallbacks");
        }

        /**
         * Clears the application reference, so calling this twice throws a NullPointerException;
         * shutdown() calls it once.
         */
        void unregister() {
            application.unregisterActivityLifecycleCallbacks(this);
            application = null;
            logger.d("Unsubscribed from ActivityLifecycleCallbacks");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            checkForegrounded();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            checkForegrounded();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            checkForegrounded();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        /**
         * Reconnects only after a TRIM_MEMORY_UI_HIDDEN was seen. Clearing the flag means only the
         * first of the created, started or resumed callbacks reconnects per background cycle.
         */
        private void checkForegrounded() {
            if (wasBackgrounded && !isDisposed) {
                logger.d("Application foregrounded");
                wasBackgrounded = false;
                reconnect();
            }
        }
    }

    private final class LifecycleListener2 implements ComponentCallbacks2 {

        private Application application;

        LifecycleListener2(Application application) {
            this.application = application;
            this.application.registerComponentCallbacks(this);
            logger.d("Subscribed to ComponentCallbacks2");
        }

        void unregister() {
            application.unregisterComponentCallbacks(this);
            application = null;
            logger.d("Unsubscribed from ComponentCallbacks2");
        }

        @Override
        public void onTrimMemory(int level) {
            // Only this level marks the app as backgrounded; every other trim level is ignored.
            if (level == TRIM_MEMORY_UI_HIDDEN) {
                wasBackgrounded = true;
                logger.d("Application backgrounded");
            }
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {
        }

        @Override
        public void onLowMemory() {
        }
    }

    private boolean isDisposed = false;
    private long nativeHandle;
    private LifecycleListener2 lifecycleListener2;
    private LifecycleListener lifecycleListener;
    private ConnectionStateListener listener = null;
    private boolean wasBackgrounded = false;

    private static final Logger logger = Logger.getLogger(SyncClient.class);
}
