/*
 * Opens the device's default camera, configures it once, and passes the same Camera to each
 * registered consumer when beginProviding runs. Consumers must be registered before
 * beginProviding, because later ones receive nothing. The provider owns the camera and releases it
 * in destroy.
 */
package com.github.lanvario.job.offline;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.github.lanvario.job.exception.ProviderConsumerException;

import java.util.ArrayList;
import java.util.List;

public class CameraVideoProvider implements VideoProvider<Camera> {
    private static final String TAG = LanvarioVisionView.class.getSimpleName();

    private final Camera camera;
    private List<VideoConsumer<Camera>> consumers = new ArrayList<>();

    public CameraVideoProvider(Context context) {
        // getCameraInstance returns null rather than throwing when the camera can't be opened.
        camera = getCameraInstance();
        // A missing camera is reported by ensurePrepared()
        if (camera != null) {
            setupCamera();
        }
    }

    private void setupCamera() {
        // Rotates the displayed preview by 90 degrees for portrait use.
        camera.setDisplayOrientation(90);
        Camera.Parameters params = camera.getParameters();
        List<String> FocusModes = params.getSupportedFocusModes();
        // Continuous-video focus is set only if the device lists it; otherwise the current focus
        // mode stays.
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Applies the same 90-degree rotation to pictures from takePicture, so JPEG snapshots
        // match the preview.
        params.setRotation(90);

        // The Parameters object is a copy, so changes take effect only once it is written back
        // here.
        camera.setParameters(params);
        Log.i(TAG, "CameraVideoProvider Camera setup.");

    }

    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            Log.e(TAG, "Failed to get camera", e);
        }
        return c; // returns null if camera is unavailable
    }

    @Override
    public void destroy() {
        if (camera != null) {
            camera.release();
        }
    }

    @Override
    public void registerConsumer(VideoConsumer<Camera> consumer) {
        consumers.add(consumer);
    }

    @Override
    public void beginProviding() {
        for (VideoConsumer<Camera> consumer : consumers) {
            consumer.consume(camera);
        }
    }

    @Override
    public void ensurePrepared() {
        if (camera == null) {
            throw new ProviderConsumerException(getClass(), "Camera is null, cannot provide video.");
        }
    }
}
