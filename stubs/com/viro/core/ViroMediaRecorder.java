// Stand-in for ViroCore's ViroMediaRecorder. A screenshot is a Bitmap of the view as Android draws
// it (the scene itself is not rendered here), also saved as a PNG in the cache directory. Recording
// makes a file in the app's movies directory and reports its path; with no video encoder here, the
// file holds no video. ViroCore is a renderer and is not served.
package com.viro.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViroMediaRecorder {
    public enum Error {
        NO_PERMISSION(0),
        INITIALIZATION(1),
        WRITE_TO_FILE(2),
        ALREADY_RUNNING(3),
        ALREADY_STOPPED(4),
        UNKNOWN(5);

        private final int value;

        Error(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    public interface ScreenshotFinishListener {
        void onSuccess(Bitmap bitmap, String url);

        void onError(Error error);
    }

    public interface RecordingErrorListener {
        void onRecordingFailed(Error error);
    }

    public interface VideoRecordingFinishListener {
        void onSuccess(String url);

        void onError(Error error);
    }

    private final ViroView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File recording;

    ViroMediaRecorder(ViroView view) {
        this.view = view;
    }

    public void takeScreenShotAsync(final ScreenshotFinishListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view.getWidth() == 0 || view.getHeight() == 0) {
                    listener.onError(Error.INITIALIZATION);
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                File file = new File(view.getContext().getCacheDir(), "screenshot_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    listener.onError(Error.WRITE_TO_FILE);
                    return;
                }
                listener.onSuccess(bitmap, file.getAbsolutePath());
            }
        });
    }

    public void startRecordingAsync(String fileName, boolean saveToCameraRoll, RecordingErrorListener errorListener) {
        if (recording != null) {
            errorListener.onRecordingFailed(Error.ALREADY_RUNNING);
            return;
        }
        // saveToCameraRoll is ignored in this stub, while ViroCore also saves the finished
        // recording to the camera roll when it is true.
        recording = new File(view.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), fileName + ".mp4");
        try {
            recording.getParentFile().mkdirs();
            recording.createNewFile();
        } catch (IOException e) {
            recording = null;
            errorListener.onRecordingFailed(Error.WRITE_TO_FILE);
        }
    }

    public void stopRecordingAsync(final VideoRecordingFinishListener listener) {
        final File finished = recording;
        recording = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finished == null) {
                    listener.onError(Error.ALREADY_STOPPED);
                } else {
                    listener.onSuccess(finished.getAbsolutePath());
                }
            }
        });
    }
}
