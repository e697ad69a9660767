/*
 * Full-screen incoming-call screen that can show over the lock screen and wake the device.
 * onCreate copies the call data from the launching intent, starts a 20-second expiry timer, and
 * begins vibrating and ringing. The call ends by Accept, which starts MainActivity with an ACCEPT
 * result, or by Ignore, the timer or a local END_CALL broadcast, which all return an IGNORE result
 * to the caller. Each of these paths cancels the timer before finishing. onDestroy then stops the
 * ringtone and vibration and restores the audio mode that was saved when ringing began.
 */
package com.lanvario.pro.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvario.pro.MainActivity;
import com.lanvario.pro.R;

public class IncomingCallActivity extends Activity {

    private static final String TAG = "IncomingCallActivity";

    /**
     * Local broadcast action that LanvarioCallsManager.performEndCallAction sends to dismiss this
     * screen as ignored.
     */
    public static final String LANVARIO_END_CALL_INTENT = "com.lanvario.pro.call.END_CALL";

    public static final String UUID_KEY = "uuid";
    public static final String HANDLE_KEY = "handle";
    public static final String JOB_ID_KEY = "jobId";
    public static final String CALL_RESULT_KEY = "callResult";
    public static final String ANSWERED_KEY = "answered";
    public static final String TIMESTAMP_KEY = "timestamp";

    /**
     * Request code that LanvarioCallsManager.reportIncomingCall passes to startActivityForResult;
     * ignoreCall's setResult answers that request.
     */
    public static final int CALL_RESULT_ID = 20020;

    public static final String RESULT_ACCEPT = "ACCEPT";
    public static final String RESULT_IGNORE = "IGNORE";

    /**
     * Milliseconds; after 20 seconds with no tap the call is ignored exactly as if Ignore had been
     * pressed.
     */
    private static final long CALL_TIMEOUT = 20000;


    /**
     * Filled by retrieveIntentData and echoed unchanged into the accept and ignore intents. Any of
     * them may be null when the extra is absent; reportIncomingCall, for one, sets only uuid and
     * handle.
     */
    private String uuid, handle, jobId, timestamp;

    private Handler timeoutHandler;
    private Vibrator vibe;
    private Ringtone ringtone;
    /**
     * Non-null only after ringIt changed the audio mode, so cancelRing restores originalAudioMode
     * only when there is something to undo.
     */
    private AudioManager audioManager;
    private int originalAudioMode;

    /**
     * Only registered while the activity is resumed, so an END_CALL broadcast sent while it is
     * paused or stopped is never seen.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            Log.i(TAG, "Received intent: " + intentAction);
            if (LANVARIO_END_CALL_INTENT.equals(intentAction)) {
                ignoreCall();
            }
        }
    };


    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "LIFECYCLE: ON CREATE: " + System.identityHashCode(this));

        // These flags let the call screen appear over the keyguard, switch the screen on and keep
        // it on while ringing.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.incoming);

        // Must follow setContentView because both this and retrieveIntentData look up views in the
        // incoming layout.
        setupClicks();
        retrieveIntentData();
        setupTimeout();
        vibeIt();
        ringIt();
    }

    protected void onStop() {
        super.onStop();
        Log.d(TAG, "LIFECYCLE: ON STOP: " + System.identityHashCode(this));
    }

    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "LIFECYCLE: ON RESTART: " + System.identityHashCode(this));
    }

    protected void onResume() {
        super.onResume();
        Log.d(TAG, "LIFECYCLE: ON RESUME: " + System.identityHashCode(this));
        // Paired with the unregister in onPause, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver,
                new IntentFilter(LANVARIO_END_CALL_INTENT)
        );
    }

    protected void onPause() {
        super.onPause();
        Log.d(TAG, "LIFECYCLE: ON PAUSE: " + System.identityHashCode(this));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "LIFECYCLE: ON DESTROY: " + System.identityHashCode(this));
        // Ringing and vibration stop only here; accept and ignore just call finish, so the sound
        // lasts until the activity is destroyed.
        clearTimeout();
        cancelRing();
        cancelVibe();
    }

    private void setupClicks() {
        findViewById(R.id.acceptButton).setOnClickListener(onAcceptClick());
        findViewById(R.id.ignoreButton).setOnClickListener(onIgnoreClick());
    }

    private View.OnClickListener onAcceptClick() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                Log.i(TAG, "Accepting Call");
                acceptCall();
            }
        };
    }

    private View.OnClickListener onIgnoreClick() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                Log.i(TAG, "Ignoring Call");
                ignoreCall();
            }
        };
    }

    private void acceptCall() {
        // The pending expiry runnable is removed first, so it cannot later fire ignoreCall on a
        // call that was already accepted.
        clearTimeout();
        Intent intent = new Intent(this, MainActivity.class);
        // The extras below are what LanvarioCallsManager.checkIntentForCallResult and
        // getInitialVoipNotificationPayload read back.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(LanvarioCallsManager.NOTIFICATION_TYPE_KEY, LanvarioCallsManager.NOTIFICATION_TYPE_VOIP);
        intent.putExtra(UUID_KEY, uuid);
        intent.putExtra(HANDLE_KEY, handle);
        intent.putExtra(JOB_ID_KEY, jobId);
        intent.putExtra(CALL_RESULT_KEY, RESULT_ACCEPT);
        // Only the accept path sets answered; the ignore intent leaves it out, so readers fall
        // back to their default of false.
        intent.putExtra(ANSWERED_KEY, true);
        intent.putExtra(TIMESTAMP_KEY, timestamp);
        startActivity(intent);
        finish();
    }

    private void ignoreCall() {
        clearTimeout();
        // The intent has no target component; setResult delivers it to whichever activity started
        // this screen for a result.
        Intent intent = new Intent();
        intent.putExtra(LanvarioCallsManager.NOTIFICATION_TYPE_KEY, LanvarioCallsManager.NOTIFICATION_TYPE_VOIP);
        intent.putExtra(UUID_KEY, uuid);
        intent.putExtra(HANDLE_KEY, handle);
        intent.putExtra(JOB_ID_KEY, jobId);
        intent.putExtra(CALL_RESULT_KEY, RESULT_IGNORE);
        intent.putExtra(TIMESTAMP_KEY, timestamp);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void retrieveIntentData() {
        Intent intent = getIntent();
        // Each value stays null when the extra is missing; handle is also shown as the caller's
        // name.
        uuid = intent.getStringExtra(UUID_KEY);
        handle = intent.getStringExtra(HANDLE_KEY);
        jobId = intent.getStringExtra(JOB_ID_KEY);
        timestamp = intent.getStringExtra(TIMESTAMP_KEY);
        ((TextView) findViewById(R.id.remoteUser)).setText(handle);
    }

    private void setupTimeout() {
        // Created on the main thread in onCreate, so the expiry runnable also runs there.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            public void run() {
                Log.i(TAG, "Expiring Call");
                ignoreCall();
            }
        }, CALL_TIMEOUT);
    }

    private void clearTimeout() {
        if (timeoutHandler != null) {
            // Drops every pending runnable on this handler, and nulling it makes later calls
            // no-ops.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    private void vibeIt() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Stored only when hardware exists, so cancelVibe cancels only a vibration that was
            // actually started.
            vibe = vibrator;
            // Timings in ms alternate off and on: 0 off, 250 on, 250 off, 750 on, 500 off. Repeat
            // index 1 loops from the 250 ms pulse until cancel. Amplitudes give the first pulse
            // half strength (127) and the second full strength (255).
            final long[] pattern = {0, 250, 250, 750, 500};
            final int[] amplitudes = {0, 127, 0, 255, 0};
            // The amplitude waveform needs API 26 and hardware support; otherwise the legacy call
            // vibrates at full strength and ignores the amplitudes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl()) {
                final AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, 1), attrs);
            } else {
                vibrator.vibrate(pattern, 1);
            }
        }
    }

    private void cancelVibe() {
        if (vibe != null) {
            vibe.cancel();
            vibe = null;
        }
    }

    private void ringIt() {
        final Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        final Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        // With no ringtone, neither the audio mode nor the field is touched, so cancelRing has
        // nothing to undo.
        if (ringtone == null) {
            Log.i(TAG, "Ringtone was null...");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build());
        } else {
            //noinspection deprecation
            ringtone.setStreamType(AudioManager.STREAM_RING);
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved before switching to MODE_RINGTONE so cancelRing can put the previous mode back.
        originalAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        this.ringtone = ringtone;
        Log.i(TAG, "Configured ringtone, playing it now...");
        ringtone.play();
    }

    private void cancelRing() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (audioManager != null) {
            audioManager.setMode(originalAudioMode);
            audioManager = null;
        }
    }

}
