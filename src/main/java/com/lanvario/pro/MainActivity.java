package com.lanvario.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.github.lanvario.job.RecordSession;
import com.github.lanvario.job.ScreenRecordActivity;
import com.github.lanvario.job.ScreenRecorder;
import com.github.lanvario.job.ScreenRecordingCallback;
import com.lanvario.pro.call.IncomingCallActivity;
import com.lanvario.pro.call.LanvarioCallsManager;

import java.io.IOException;

/**
 * The launcher activity that hosts the React Native views. It records the screen for the job views
 * and hands call results, from the call screen or from the intents it is started with, to
 * LanvarioCallsManager.
 */
public class MainActivity extends Activity implements ScreenRecordActivity {
    private static final String TAG = "MainActivity";

    public static final int SCREEN_CAPTURE_REQUEST_ID = 20030;

    private ScreenRecorder screenRecorder;
    private ScreenRecordingCallback recordingCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenRecorder = new ScreenRecorder(this);
        LanvarioCallsManager.checkIntentForCallResult(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        LanvarioCallsManager.checkIntentForCallResult(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IncomingCallActivity.CALL_RESULT_ID && data != null) {
            LanvarioCallsManager.checkIntentForCallResult(data);
        } else if (requestCode == SCREEN_CAPTURE_REQUEST_ID) {
            startCapture(resultCode, data);
        }
    }

    /**
     * Recording starts once the user grants the screen capture. A refusal, or a recorder that
     * cannot start, ends the recording at once through its callback.
     */
    private void startCapture(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                screenRecorder.start(resultCode, data);
                return;
            } catch (IOException | IllegalStateException e) {
                Log.e(TAG, "Could not start screen recording", e);
            }
        } else {
            Log.w(TAG, "Screen capture was not granted");
        }
        if (recordingCallback != null) {
            recordingCallback.onRecordingStop();
        }
    }

    @Override
    public void startRecording(String filename, ScreenRecordingCallback callback) {
        recordingCallback = callback;
        startActivityForResult(screenRecorder.createScreenCaptureIntent(filename), SCREEN_CAPTURE_REQUEST_ID);
    }

    @Override
    public RecordSession stopRecording() {
        recordingCallback = null;
        return screenRecorder.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenRecorder.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenRecorder.resume();
    }
}
