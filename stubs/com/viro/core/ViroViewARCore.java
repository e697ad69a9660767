// Stand-in for ViroCore's ViroViewARCore, a view for an AR scene over the camera, driven by an
// ARCore session (the ARCore stand-in's device). Its startup reports on the main looper. While
// resumed, each frame updates the session: the camera follows the device, and the ARScene hears
// when tracking starts and gets the frame's feature points. It keeps its frame listeners in
// mFrameListeners and its GLSurfaceView in mSurfaceView, as ViroTwilioVideoCapturer reads them by
// reflection. ViroCore is a renderer and is not served.
package com.viro.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.nio.FloatBuffer;

public class ViroViewARCore extends ViroView {
    public enum StartupError { ARCORE_UNKNOWN, ARCORE_NOT_INSTALLED, ARCORE_NEEDS_UPDATE, UNKNOWN }

    public interface StartupListener {
        void onSuccess();

        void onFailure(StartupError error, String errorMessage);
    }

    private static final int CAMERA_TEXTURE_NAME = 1;

    private Session session;
    private Config config;
    private Matrix cameraTransform = new Matrix();

    public ViroViewARCore(Context context, final StartupListener listener) {
        super(context);
        String failure = null;
        try {
            session = new Session(context);
            config = new Config(session);
            session.setCameraTextureName(CAMERA_TEXTURE_NAME);
        } catch (Exception e) {
            failure = e.toString();
        }
        final String error = failure;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(StartupError.ARCORE_UNKNOWN, error);
                }
            }
        });
    }

    public void setCameraAutoFocusEnabled(boolean enabled) {
        config.setFocusMode(enabled ? Config.FocusMode.AUTO : Config.FocusMode.FIXED);
        session.configure(config);
    }

    /** The GL texture the camera image is written to. */
    public int getCameraTextureName() {
        return CAMERA_TEXTURE_NAME;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (session != null) {
            session.setDisplayGeometry(0, width, height);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (session != null) {
            session.resume();
        }
        super.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        if (session != null) {
            session.pause();
        }
    }

    @Override
    void renderFrame() {
        Frame frame = session.update();
        float[] pose = new float[16];
        frame.getCamera().getPose().toMatrix(pose, 0);
        cameraTransform = new Matrix(pose);
        if (getScene() instanceof ARScene && frame.getCamera().getTrackingState() == TrackingState.TRACKING) {
            FloatBuffer points = frame.acquirePointCloud().getPoints();
            float[] xyzc = new float[points.remaining()];
            points.get(xyzc);
            ((ARScene) getScene()).onFrame(xyzc, frame.getLightEstimate().getPixelIntensity());
        }
        super.renderFrame();
    }

    @Override
    Matrix cameraTransform() {
        return cameraTransform;
    }
}
