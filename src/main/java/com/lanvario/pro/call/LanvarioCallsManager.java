/*
 * React Native module that links VOIP push data, the incoming-call screen and JS through a static
 * reactContext. The context is set by initialize or configure and cleared when the catalyst
 * instance is destroyed, and its presence decides each route. handleRemoteMessage emits
 * VOIP_NOTIFICATION to JS while it is live, and otherwise launches IncomingCallActivity.
 * checkIntentForCallResult turns a callResult extra into an answer or end event.
 * getInitialVoipNotificationPayload lets JS read the call data from the intent that started the
 * current activity.
 */
package com.lanvario.pro.call;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * React Native module "LanvarioCalls" that bridges VOIP push messages and call-screen results to JS
 * events.
 */
public class LanvarioCallsManager extends ReactContextBaseJavaModule {

    private static final String TAG = "LanvarioCalls";

    public static final String LANVARIO_ANSWER_CALL = "LANVARIO_ANSWER_CALL";
    public static final String LANVARIO_END_CALL = "LANVARIO_END_CALL";
    public static final String LANVARIO_SET_CALL_MUTED = "LANVARIO_SET_CALL_MUTED";
    public static final String LANVARIO_SET_CALL_ON_HOLD = "LANVARIO_SET_CALL_ON_HOLD";
    public static final String VOIP_NOTIFICATION = "VOIP_NOTIFICATION";
    public static final String VOIP_TOKEN_INVALIDATED = "VOIP_TOKEN_INVALIDATED";
    public static final String VOIP_TOKEN_UPDATED = "VOIP_TOKEN_UPDATED";

    public static final String NOTIFICATION_TYPE_KEY = "notificationType";
    public static final String NOTIFICATION_TYPE_VOIP = "voip";

    /**
     * getConstants exposes each name mapped to itself, so JS constants always match the emitted
     * event names.
     */
    public static String[] ALL_LANVARIO_CALL_EVENTS = {
            VOIP_TOKEN_UPDATED,
            VOIP_TOKEN_INVALIDATED,
            VOIP_NOTIFICATION,
            LANVARIO_ANSWER_CALL,
            LANVARIO_END_CALL,
            LANVARIO_SET_CALL_MUTED,
            LANVARIO_SET_CALL_ON_HOLD
    };

    /**
     * Used only by checkIntentForCallResult, so the emitted timestamp is the time the result was
     * read, not the timestamp carried by the intent.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

    /**
     * Static so that the static entry points, called from the messaging service and activities,
     * can reach JS. Null means no React instance is available.
     */
    @Nullable
    private static ReactApplicationContext reactContext = null;

    public LanvarioCallsManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        for (String eventType : ALL_LANVARIO_CALL_EVENTS) {
            constants.put(eventType, eventType);
        }
        return constants;
    }

    @Override
    public void initialize() {
        super.initialize();
        reactContext = getReactApplicationContext();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Cleared so later VOIP pushes fall back to the call screen instead of emitting into a
        // destroyed context.
        reactContext = null;
    }

    public static boolean handleRemoteMessage(Service service, RemoteMessage message) {
        boolean blocked = false;
        Map<String,String> data = message.getData();
        // A push counts as VOIP only when its data has notificationType "voip". Returning true
        // tells CallMessagingService not to pass it to the default handler.
        boolean isVoipNotification = data != null && NOTIFICATION_TYPE_VOIP.equals(data.get(NOTIFICATION_TYPE_KEY));
        Log.i(TAG, "Checking VOIP notification... " + isVoipNotification);
        if (isVoipNotification) {
            blocked = true;
            if (reactContext != null) {
                Log.i(TAG, "Received VOIP notification... sending to React");
                WritableMap params = Arguments.createMap();
                // Every data entry is forwarded to JS as a string, not just the call keys.
                for (String key : data.keySet()) {
                    params.putString(key, data.get(key));
                }
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(VOIP_NOTIFICATION, params);
            } else {
                Log.i(TAG, "Received VOIP notification... showing call screen");
                final Intent intent = new Intent(service, IncomingCallActivity.class);
                // NEW_TASK is needed to start an activity from a Service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Only uuid, handle, jobId and timestamp reach the call screen on this path; other
                // data keys are dropped.
                intent.putExtra(IncomingCallActivity.UUID_KEY, data.get(IncomingCallActivity.UUID_KEY));
                intent.putExtra(IncomingCallActivity.HANDLE_KEY, data.get(IncomingCallActivity.HANDLE_KEY));
                intent.putExtra(IncomingCallActivity.JOB_ID_KEY, data.get(IncomingCallActivity.JOB_ID_KEY));
                intent.putExtra(IncomingCallActivity.TIMESTAMP_KEY, data.get(IncomingCallActivity.TIMESTAMP_KEY));
                service.startActivity(intent);
            }
        }
        return blocked;
    }

    public static void checkIntentForCallResult(Intent intent) {
        if (reactContext == null) {
            // The module hasn't initialized yet
            return;
        }
        // A missing callResult means the intent did not come from the call screen, so nothing is
        // emitted; a value other than ACCEPT or IGNORE also emits nothing.
        final String result = intent.getStringExtra(IncomingCallActivity.CALL_RESULT_KEY);
        if (result == null) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString(IncomingCallActivity.UUID_KEY, intent.getStringExtra(IncomingCallActivity.UUID_KEY));
        params.putString(IncomingCallActivity.HANDLE_KEY, intent.getStringExtra(IncomingCallActivity.HANDLE_KEY));
        params.putString(IncomingCallActivity.JOB_ID_KEY, intent.getStringExtra(IncomingCallActivity.JOB_ID_KEY));
        params.putString(IncomingCallActivity.CALL_RESULT_KEY, result);
        params.putString(IncomingCallActivity.TIMESTAMP_KEY, dateFormat.format(new Date()));
        if (IncomingCallActivity.RESULT_ACCEPT.equals(result)) {
            // Answered defaults to true for ACCEPT and false for IGNORE; acceptCall sets it to
            // true and ignoreCall never sets it.
            params.putBoolean(IncomingCallActivity.ANSWERED_KEY, intent.getBooleanExtra(IncomingCallActivity.ANSWERED_KEY, true));
            Log.d(TAG, "Sending ANSWER");
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(LANVARIO_ANSWER_CALL, params);
        }
        if (IncomingCallActivity.RESULT_IGNORE.equals(result)) {
            params.putBoolean(IncomingCallActivity.ANSWERED_KEY, intent.getBooleanExtra(IncomingCallActivity.ANSWERED_KEY, false));
            Log.d(TAG, "Sending IGNORE");
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(LANVARIO_END_CALL, params);
        }
    }

    @ReactMethod
    public void isSupported(Promise promise) {
        // On Android we support it
        promise.resolve(true);
    }

    @ReactMethod
    public void configure(Promise promise) {
        // Just update the context
        reactContext = getReactApplicationContext();
        promise.resolve(true);
    }

    @ReactMethod
    public void getInitialVoipNotificationPayload(Promise promise) {
        Activity currentActivity = getCurrentActivity();
        Intent intent = currentActivity == null ? null : currentActivity.getIntent();
        // Resolves null when there is no current activity or intent, or when notificationType is
        // not "voip".
        boolean isVoipNotification = intent != null &&
                NOTIFICATION_TYPE_VOIP.equals(intent.getStringExtra(NOTIFICATION_TYPE_KEY));
        if (isVoipNotification) {
            WritableMap params = Arguments.createMap();
            params.putString(NOTIFICATION_TYPE_KEY, NOTIFICATION_TYPE_VOIP);
            params.putString(IncomingCallActivity.JOB_ID_KEY, intent.getStringExtra(IncomingCallActivity.JOB_ID_KEY));
            params.putString(IncomingCallActivity.UUID_KEY, intent.getStringExtra(IncomingCallActivity.UUID_KEY));
            params.putString(IncomingCallActivity.HANDLE_KEY, intent.getStringExtra(IncomingCallActivity.HANDLE_KEY));
            params.putString(IncomingCallActivity.CALL_RESULT_KEY, intent.getStringExtra(IncomingCallActivity.CALL_RESULT_KEY));
            params.putBoolean(IncomingCallActivity.ANSWERED_KEY, intent.getBooleanExtra(IncomingCallActivity.ANSWERED_KEY, false));
            params.putString(IncomingCallActivity.TIMESTAMP_KEY, intent.getStringExtra(IncomingCallActivity.TIMESTAMP_KEY));
            promise.resolve(params);
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void reportIncomingCall(String uuid, String handle, Promise promise) {
        final Activity activity = getReactApplicationContext().getCurrentActivity();
        // Without a foreground activity there is none to start the call screen for a result.
        if (activity == null) {
            promise.reject(TAG, "No current activity to show the call screen");
            return;
        }
        final Intent intent = new Intent(activity, IncomingCallActivity.class);
        // NO_HISTORY drops the screen once the user leaves it. The intent carries no jobId or
        // timestamp, so the result echoes them back as null.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra(IncomingCallActivity.UUID_KEY, uuid);
        intent.putExtra(IncomingCallActivity.HANDLE_KEY, handle);
        activity.startActivityForResult(intent, IncomingCallActivity.CALL_RESULT_ID);
        // Resolves as soon as the screen is launched; the user's choice arrives later through the
        // result intent.
        promise.resolve(true);
    }

    @ReactMethod
    public void performEndCallAction(String uuid, Promise promise) {
        Log.i(TAG, "performEndCallAction:" + uuid);
        // Only a resumed IncomingCallActivity receives this. The uuid is logged but not matched,
        // so whatever call screen is showing is ignored.
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(new Intent(IncomingCallActivity.LANVARIO_END_CALL_INTENT));
        promise.resolve(true);
    }

    @ReactMethod
    public void getDeviceToken(Promise promise) {
        Log.d(TAG, "getDeviceToken");
        // Always resolves null; no device token is fetched here.
        promise.resolve(null);
    }

    @ReactMethod
    public void callIsConnected(String uuid, Promise promise) {
        Log.i(TAG, "callIsConnected:" + uuid);
        // Logs and resolves true; no call state is kept or changed.
        promise.resolve(true);
    }

    @ReactMethod
    public void updateCallMutedStatus(String uuid, boolean muted, Promise promise) {
        Log.d(TAG, "updateCallMutedStatus:" + uuid + ":" + muted);
        // The muted flag is only logged; nothing on the native side changes.
        promise.resolve(true);
    }

    @NonNull
    @Override
    public String getName() {
        // TAG doubles as the module name JS uses to look this module up.
        return TAG;
    }

}
