package com.github.lanvario.job.audio;

import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.lanvario.job.audio.AudioDeviceCallbackHandler;

// Configures the device audio for a call. It will:
// * Enable the microphone
// * Use loudspeaker on Android Versions < 6.0
// * If running on Android Version >= 6.0, register an audio device callback to support "Dynamic Audio"

public class AudioDeviceHandler {

    public final String TAG = getClass().getSimpleName();

    private final AudioManager mAudioManager;
    // Save the state of the device values so that we can return them back to what they were pre-call
    private int previousAudioMode;
    private boolean previousMicrophoneMute;
    private boolean previousSpeakerphoneOn;
    private int previousVolume;
    private int maxVolume;
    private int lowVolume;
    private int highVolume;

    /**
     * Created only on API 23 and later, and null below that, so every use must sit behind the same
     * SDK check.
     */
    @RequiresApi(23)
    private AudioDeviceCallback audioDeviceCallback;

    /**
     * The focus request made on API 26 and later; teardown abandons this same request.
     */
    @RequiresApi(26)
    private AudioFocusRequest focusRequest;

    public AudioDeviceHandler(AudioManager audioManager) {
        mAudioManager = audioManager;
        if (Build.VERSION.SDK_INT >= 23) {
            audioDeviceCallback = new AudioDeviceCallbackHandler(audioManager);
        }
    }

    // Configure the proper audio modes (Up/Down)
    public void configureAudio(boolean up) {
        // Call with true once before calling with false; false restores the saved fields, and a
        // second true overwrites them with in-call values.
        if (up) {
            // Save the previously set audio mode
            previousAudioMode = mAudioManager.getMode();
            // Saved before the speakerphone is switched below.
            previousSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
            // Request audio focus before making any device switch.
            requestAudioFocus();

            // Use MODE_IN_COMMUNICATION as the default audio mode.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= 23) {
                Log.d(TAG, "Using dynamic audio");
                // A null handler makes the framework deliver device callbacks on the main thread's
                // looper.
                mAudioManager.registerAudioDeviceCallback(audioDeviceCallback, null);

            } else {
                Log.d(TAG, "Using speakerphone mode only");
                mAudioManager.setSpeakerphoneOn(true);
            }

            // Always disable microphone mute during a call.
            previousMicrophoneMute = mAudioManager.isMicrophoneMute();
            mAudioManager.setMicrophoneMute(false);
            // Get states of audio device
            previousVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            // The casts truncate: with maxVolume 15, lowVolume is 3 (3.0) and highVolume is 10
            // (10.5).
            lowVolume = (int) (maxVolume * .2f);
            highVolume = (int) (maxVolume * .7f);
            // set the stream volume to low (20%)
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, lowVolume, 0);
        } else {
            // Stop listening for device changes before restoring state, so the callback cannot
            // switch devices after the restore.
            if (Build.VERSION.SDK_INT >= 23) {
                mAudioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            }
            // Restore previously stored audio states.
            mAudioManager.setMode(previousAudioMode);
            if (Build.VERSION.SDK_INT >= 26) {
                mAudioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                mAudioManager.abandonAudioFocus(null);
            }
            mAudioManager.setMicrophoneMute(previousMicrophoneMute);
            mAudioManager.setSpeakerphoneOn(previousSpeakerphoneOn);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, previousVolume, 0);
        }
    }

    // This func should set the audio focus to be on our app vs others
    // This code follows the expected API calls in Android >= 26
    private void requestAudioFocus() {
        // API 26 and later need an AudioFocusRequest; older versions use the stream-based request
        // instead.
        if (Build.VERSION.SDK_INT >= 26) {
            final AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            // Delayed focus gain is accepted, so a listener is required; the framework rejects
            // such a request without one, which is why the empty listener stays.
            focusRequest =
                new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int i) {
                            // Focus changes are ignored.
                        }
                    })
                    .build();
            // The result is not checked, so setup carries on even if focus is denied or delayed.
            mAudioManager.requestAudioFocus(focusRequest);
        } else {
            mAudioManager.requestAudioFocus(
                null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            );
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so call this from a thread that has one,
     * such as the main thread. It uses highVolume from configureAudio(true), which is 0 before
     * that call.
     */
    public void setHighVolume() {
        // Raise the call volume to the high level (70%) after a short delay
        Handler handler = new Handler();
        // Runs after 3000 ms even if the call has ended by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, highVolume, 0);
                Log.i(TAG, "Changed volume: " + lowVolume + " -> " + highVolume);
            }
        },3000);


    }
}
