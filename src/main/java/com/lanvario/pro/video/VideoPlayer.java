/*
 * Lets JavaScript open a full-screen video player. beginVideoSession starts VideoPlayerActivity
 * with the URI stored under VIDEO_PLAYBACK_URI, which the activity reads back in onCreate.
 */
package com.lanvario.pro.video;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class VideoPlayer extends ReactContextBaseJavaModule {
    public static final String TAG = VideoPlayer.class.getSimpleName();
    private static ReactApplicationContext reactContext;
    public static final String VIDEO_PLAYBACK_URI = "VIDEO_PLAYBACK_URI";

    public VideoPlayer(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public void initialize() {
        super.initialize();
        reactContext = getReactApplicationContext();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        reactContext = null;
    }

    @ReactMethod
    public void beginVideoSession(String uri) {
        Activity activity = getCurrentActivity();
        // Without a current activity the call returns silently, and JavaScript gets no error.
        if (activity != null) {
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra(VIDEO_PLAYBACK_URI, uri);
            activity.startActivity(intent);
        }
    }

    @Override
    public String getName() {
        // The module name is the class's simple name, VideoPlayer, so renaming the class renames
        // the JavaScript module.
        return TAG;
    }

}
