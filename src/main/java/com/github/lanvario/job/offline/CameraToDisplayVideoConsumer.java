/*
 * Shows the live camera preview on screen. The provider hands over a Camera through consume,
 * beginConsuming builds a SurfaceView around it, and provideView returns that view so the caller
 * can add it to a layout. Preview starts only when the view's surface is created, so the calls
 * must come in this order: consume, then beginConsuming, then attaching the view.
 */
package com.github.lanvario.job.offline;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.github.lanvario.job.exception.ProviderConsumerException;

import java.io.IOException;

public class CameraToDisplayVideoConsumer implements VideoConsumer<Camera>, ViewProvider<SurfaceView> {
    private static final String TAG = CameraToDisplayVideoConsumer.class.getSimpleName();

    private CameraToDisplayVideoConsumerView innerView;
    private Context context;
    private Camera camera;

    public CameraToDisplayVideoConsumer(Context context) {
        this.context = context;
    }

    @Override
    public void consume(Camera payload) {
        this.camera = payload;
    }

    @Override
    public void beginConsuming() {
        // Needs consume to have run first. The camera is copied into the view when the view is
        // built, so a later consume call does not reach an existing view.
        this.innerView = new CameraToDisplayVideoConsumerView(context, camera);
    }

    @Override
    public void stopConsuming() {
        // NOOP
    }

    @Override
    public SurfaceView provideView() {
        // Returns null until beginConsuming has run.
        return this.innerView;
    }

    @Override
    public void destroy() {
        // NOOP
    }

    private static class CameraToDisplayVideoConsumerView extends SurfaceView implements SurfaceHolder.Callback {
        private Camera camera;
        private SurfaceHolder holder;

        public CameraToDisplayVideoConsumerView(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            this.holder = getHolder();
            // Registering as the holder callback is what triggers surfaceCreated, which is where
            // the preview starts.
            this.holder.addCallback(this);
            this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // The camera has to be bound to the surface before startPreview is called.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.d(TAG, "Error setting camera preview: " + e.getMessage());
                throw new RuntimeException("Error setting camera preview: ", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // TODO do we ever release the camera here?
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // TODO do we ever release the camera here?
        }
    }

    @Override
    public void ensurePrepared() {
        // Only checks that consume has run; it does not check that the view exists.
        if (camera == null) {
            throw new ProviderConsumerException(getClass(), "Camera object is null. Did you remember to call 'consume(..)' from the provider?");
        }
    }
}
