// Stand-in for Twilio Video 2.x's CameraCapturer, the device camera. While capturing it produces
// plain grey NV21 frames of the chosen format at its frame rate, on the looper of the thread that
// started it, and tells its listener about the first one. Without the camera permission it reports
// an error instead. Twilio Video 2.x is a video service and the device camera, and the served 5.x /
// 7.x have another API.
package com.twilio.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

public class CameraCapturer implements VideoCapturer {
    public static final int ERROR_CAMERA_PERMISSION_NOT_GRANTED = 3;

    public enum CameraSource {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    public interface Listener {
        void onFirstFrameAvailable();

        void onCameraSwitched();

        void onError(int errorCode);
    }

    private final Context context;
    private final CameraSource cameraSource;
    private final Listener listener;
    private Handler handler;
    private Runnable frameLoop;

    public CameraCapturer(Context context, CameraSource cameraSource, Listener listener) {
        this.context = context;
        this.cameraSource = cameraSource;
        this.listener = listener;
    }

    public CameraSource getCameraSource() {
        return cameraSource;
    }

    @Override
    public List<VideoFormat> getSupportedFormats() {
        return Arrays.asList(
                new VideoFormat(VideoDimensions.VGA_VIDEO_DIMENSIONS, 30, VideoPixelFormat.NV21),
                new VideoFormat(VideoDimensions.HD_720P_VIDEO_DIMENSIONS, 30, VideoPixelFormat.NV21),
                new VideoFormat(new VideoDimensions(1920, 1080), 30, VideoPixelFormat.NV21));
    }

    @Override
    public void startCapture(final VideoFormat format, final VideoCapturer.Listener capturerListener) {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            capturerListener.onCapturerStarted(false);
            if (listener != null) {
                listener.onError(ERROR_CAMERA_PERMISSION_NOT_GRANTED);
            }
            return;
        }
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        capturerListener.onCapturerStarted(true);
        frameLoop = new Runnable() {
            private boolean first = true;

            @Override
            public void run() {
                byte[] image = new byte[format.dimensions.width * format.dimensions.height * 3 / 2];
                Arrays.fill(image, (byte) 0x80);
                capturerListener.onFrameCaptured(new VideoFrame(image, format.dimensions,
                        VideoFrame.RotationAngle.ROTATION_90, SystemClock.elapsedRealtimeNanos()));
                if (first && listener != null) {
                    listener.onFirstFrameAvailable();
                }
                first = false;
                handler.postDelayed(this, 1000 / format.framerate);
            }
        };
        handler.post(frameLoop);
    }

    @Override
    public void stopCapture() {
        if (handler != null) {
            handler.removeCallbacks(frameLoop);
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
