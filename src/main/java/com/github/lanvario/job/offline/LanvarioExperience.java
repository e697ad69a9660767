package com.github.lanvario.job.offline;

import android.util.Log;
import android.view.View;

import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.model.ImageData;

/**
 * A Lanvario Experience should combine one or more VideoProviders and VideoConsumers along with
 * any other logic needed to power the experience which is not abstract enough to sit in the
 * underlying mechanisms.
 */
public abstract class LanvarioExperience {
    private static final String TAG = LanvarioVisionView.class.getSimpleName();

    /**
     * The default commands only log at debug level, so subclasses override just the ones they
     * support.
     */
    private void logUnsupportedCommand(String cmd) {
        Log.d(TAG, "Lanvario Command '" + cmd + "' is not supported by this experience '" + getClass().getSimpleName() + "'");
    }

    public void prepareLocalVideo() {
        logUnsupportedCommand("prepareLocalVideo");
    }

    /**
     * isRecording is ignored by this default.
     */
    public void toggleRecordingStatus(Boolean isRecording) {
        logUnsupportedCommand("toggleRecordingStatus");
    }

    public abstract void destroy();
    public abstract LanvarioResult<ImageData> capture();
    public abstract View getView();

}
