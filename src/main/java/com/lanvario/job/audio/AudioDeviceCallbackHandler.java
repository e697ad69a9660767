package com.lanvario.job.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Keep track of available peripheral audio sinks,
 * and use up to one peripheral speaker if found.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class AudioDeviceCallbackHandler extends AudioDeviceCallback {

    public final String TAG = getClass().getSimpleName();

    private AudioManager mAudioManager;

    // Peripheral audio sinks, keyed by device id
    private HashMap<Integer, AudioDeviceInfo> audioSinks;

    public AudioDeviceCallbackHandler(AudioManager mgr) {
        mAudioManager = mgr;
        audioSinks = new HashMap<Integer, AudioDeviceInfo>();
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        // Only devices in this batch set this flag; a Bluetooth sink added by an earlier call does
        // not.
        boolean bluetoothOn = false;

        for (AudioDeviceInfo adi : addedDevices) {
            if (isPeripheralAudioSink(adi)) {
                if (adi.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    bluetoothOn = true;
                }
                Log.d(TAG, "Adding audio device to sink list: " + adi.getProductName().toString());
                // Keyed by id, so a device reported twice replaces its entry.
                audioSinks.put(adi.getId(), adi);
            }
        }

        // Make sure we use the peripheral audio output we just found
        if (audioSinks.size() == 0) {
            // No peripheral sink known at all; route to the speakerphone.
            Log.i(TAG, "using speakerphone");
            mAudioManager.setSpeakerphoneOn(true);
        } else if (bluetoothOn) {
            Log.i(TAG, "using bluetooth device");
            // SCO is started before it is selected for routing.
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        } else {
            mAudioManager.setSpeakerphoneOn(false);
            Log.i(TAG, "using default audio output");
        }
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        for (AudioDeviceInfo adi : removedDevices) {
            if (isPeripheralAudioSink(adi)) {
                Log.d(TAG, "Removing audio device from sink list: " + adi.getProductName().toString());
                audioSinks.remove(adi.getId());
            }
        }
        // Reset speaker state...
        boolean stopBluetooth = true;
        // Defaults cover the empty case: speakerphone on and Bluetooth SCO stopped.
        boolean speakerphoneOn = true;
        if (audioSinks.size() > 0) {
            // Look for bluetooth sinks... if none remain, stop bluetooth audio
            boolean noBluetoothSink = true;
            for (AudioDeviceInfo adi : audioSinks.values()) {
                if (adi.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    noBluetoothSink = false;
                }
            }
            // With other peripheral sinks left, SCO is stopped only if none of them is Bluetooth
            // SCO.
            stopBluetooth = noBluetoothSink;
            speakerphoneOn = false;
        }

        // Make sure we use the audio output we just found
        mAudioManager.setSpeakerphoneOn(speakerphoneOn);
        if (stopBluetooth) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * @param adi the audio device to check
     * @return true if the device is an audio output sink, but not the built-in earpiece, speaker or telephony output
     */
    private boolean isPeripheralAudioSink(AudioDeviceInfo adi) {
        Log.d(TAG, "Audio device: type " + adi.getType() + ", isSink: " + adi.isSink());
        // Earpiece, built-in speaker and telephony outputs never count as peripherals.
        List<Integer> builtInAudioSinks = Arrays.asList(
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                AudioDeviceInfo.TYPE_TELEPHONY
        );
        return adi.isSink() && !builtInAudioSinks.contains(adi.getType());
    }
}
