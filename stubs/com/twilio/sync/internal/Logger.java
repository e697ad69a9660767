// Stand-in for the Twilio Sync SDK's Logger: android.util.Log at or above one threshold. The Twilio
// Sync SDK is not served, and its service is a server.
package com.twilio.sync.internal;

import android.util.Log;

public class Logger {
    private static int logLevel = Log.WARN;

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public void d(String message) {
        log(Log.DEBUG, message);
    }

    public void i(String message) {
        log(Log.INFO, message);
    }

    public void e(String message) {
        log(Log.ERROR, message);
    }

    private void log(int priority, String message) {
        if (priority >= logLevel) {
            Log.println(priority, tag, message);
        }
    }
}
