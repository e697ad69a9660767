package com.github.lanvario.job.viro;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.github.lanvario.job.ar.ARVideoCapturerDelegate;
import com.github.lanvario.job.ar.TextureReader;
import com.github.lanvario.job.util.CameraImageBuffer;
import com.github.lanvario.job.util.ImageUtils;
import com.google.ar.core.Pose;
import com.twilio.video.VideoCapturer;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoFormat;
import com.twilio.video.VideoFrame;
import com.twilio.video.VideoPixelFormat;
import com.viro.core.FrameListener;
import com.viro.core.Quaternion;
import com.viro.core.Vector;
import com.viro.core.ViroViewARCore;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Acts as a video capturer for Twilio and handles the rendering frame callback for Viro.
 * Once a frame is written to the passed GL texture, acquire it to pass Twilio an RGBA buffer.
 *
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class ViroTwilioVideoCapturer implements VideoCapturer, FrameListener {
    private final String TAG = getClass().getSimpleName();

    // Size of the frames handed to Twilio.
    private static final int IMAGE_WIDTH = 1280;
    private static final int IMAGE_HEIGHT = 720;

    // Size of the camera texture that is read back
    private static final int TEXTURE_WIDTH = 1920;
    /**
     * The reader is created at IMAGE size but is submitted the camera texture at this size.
     */
    private static final int TEXTURE_HEIGHT = 1080;

    private int currentFrameNumber = 0;
    /**
     * Frame numbers wrap at 256: after 255 the next frame is 0.
     */
    private int framesToKeep = 256;

    private volatile boolean capturing = false;
    /**
     * Set on the GL thread once the reader exists; onDrawFrame does nothing until then.
     */
    private boolean initializedTextureReader = false;
    private Listener listener;
    private final TextureReader mTextureReader = new TextureReader();

    private final ViroViewARCore mViroView;
    private final ARVideoCapturerDelegate delegate;

    public ViroTwilioVideoCapturer(ViroViewARCore viroView, ARVideoCapturerDelegate delegate) {
        mViroView = viroView;
        this.delegate = delegate;
    }

    public void destroy() {
        mTextureReader.destroy();
    }

    @Override
    public List<VideoFormat> getSupportedFormats() {
        return Arrays.asList(
                new VideoFormat(new VideoDimensions(IMAGE_WIDTH, IMAGE_HEIGHT), 30, VideoPixelFormat.RGBA_8888)
        );
    }

    @Override
    public void startCapture(VideoFormat videoFormat, Listener listener) {
        this.listener = listener;
        capturing = true;

        Log.i(TAG, "Started camera capture with dimensions: " + videoFormat.dimensions +
                ", framerate: " + videoFormat.framerate +
                ", pixel: " + videoFormat.pixelFormat);

        addFrameListener();
    }

    /**
     * Reads a private field by reflection, where this instance registers for draw callbacks; a
     * renamed or missing field surfaces as a RuntimeException.
     */
    private List<FrameListener> frameListeners() {
        try {
            return (List<FrameListener>) FieldUtils.readField(mViroView, "mFrameListeners", true);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not read ViroViewARCore.mFrameListeners... did the library get upgraded?", e);
        }
    }

    private void addFrameListener() {
        frameListeners().add(this);

        // As our texturereader's texture is bound in the Viro thread, initialize it there too
        try {
            GLSurfaceView vroSurfaceView =
                    (GLSurfaceView) FieldUtils.readField(mViroView, "mSurfaceView", true);
            // The reader's GL objects must be created on the thread that owns the GL context, so
            // creation is queued there. The listener is read when the event runs, after
            // startCapture has set it.
            vroSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Initializing texture reader");
                    listener.onCapturerStarted(true);
                    mTextureReader.create(0, IMAGE_WIDTH, IMAGE_HEIGHT, false);
                    initializedTextureReader = true;
                }
            });
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not read ViroViewARCore.mSurfaceView... did the library get upgraded?", e);
        }
    }

    @Override
    public void stopCapture() {
        // Unregistered from the draw callbacks, so a later startCapture registers it only once.
        capturing = false;
        frameListeners().remove(this);
    }

    private float[] getPositionMatrix(Vector position, Vector rotation) {
        float[] positionArr = position.toArray();
        float[] rotationArr = (new Quaternion(rotation.x, rotation.y, rotation.z)).toArray();

        Pose pose = new Pose(positionArr, rotationArr);
        float[] matrix = new float[16];
        // Pose.toMatrix writes a 4x4 column-major matrix into the 16 floats.
        pose.toMatrix(matrix, 0);

        return matrix;
    }

    /*
     * Receiver for the Viro onFrame callback. Read the frame from VROView and forward it
     * to WebRTC to be sent over the video stream.
     */
    @Override
    public void onDrawFrame() {
        // Both must hold: capture started and the reader created on the GL thread.
        if (capturing == false || !initializedTextureReader) {
            return;
        }

        CameraImageBuffer imageResult = mTextureReader.submitAndAcquire(mViroView.getCameraTextureName(),
                TEXTURE_WIDTH, TEXTURE_HEIGHT);

        // This is (ostensibly) the camera pose for the current frame - VROView may have it for a previous frame.
        float[] cameraPose = getPositionMatrix(mViroView.getLastCameraPositionRealtime(),
                mViroView.getLastCameraRotationEulerRealtime());
        if (imageResult == null || cameraPose == null) {
            return;
        }

        // Forward the pose matrix back to the ARVideoCapturerDelegate.
        ImageUtils.embed(currentFrameNumber, imageResult);
        delegate.sending(cameraPose, currentFrameNumber, imageResult);

        // Render direct, uncorrected frames for the remote stream
        byte[] rgbaBytes;
        ByteBuffer buffer = imageResult.buffer;
        // Use the backing array directly only when it starts at offset 0; otherwise copy the
        // remaining bytes, which advances the buffer position.
        if (buffer.hasArray() && buffer.arrayOffset() == 0) {
            rgbaBytes = buffer.array();
        } else {
            rgbaBytes = new byte[buffer.remaining()];
            buffer.get(rgbaBytes);
        }

        // Timestamp is set in nanoseconds
        long timestamp = System.nanoTime();
        VideoDimensions dim = new VideoDimensions(imageResult.width, imageResult.height);

        VideoFrame videoFrame = new VideoFrame(rgbaBytes, dim,
                VideoFrame.RotationAngle.ROTATION_90, timestamp);
        listener.onFrameCaptured(videoFrame);
        // Modulo keeps the counter in 0..255.
        currentFrameNumber = ((currentFrameNumber + 1) % framesToKeep);
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
