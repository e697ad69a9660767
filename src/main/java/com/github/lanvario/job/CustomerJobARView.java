/*
 * Runs an AR customer view that draws the camera feed and a remotely placed arrow on a GL thread,
 * while streaming each camera frame, its camera pose and sampled feature points to the other side.
 * prepareLocalVideo builds the GL surface and AR session, creates the local video track around a
 * frame capturer, and leaves the returned result pending until the first frame is drawn. Each
 * onDrawFrame reads back the texture submitted on the previous call, stamps it with a frame number
 * and sends it on with that frame's pose and points, then submits the current background.
 * capture() starts a two-part shot: a plain snapshot from the video renderer and, when an arrow is
 * shown, a full-screen read of the rendered frame. The GL thread and the snapshot listener share
 * completion flags, and sendCapturedLanvarioShots settles the capture once both halves report in.
 */
package com.github.lanvario.job;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.ar.BackgroundRenderer;
import com.github.lanvario.job.ar.DisplayRotationHelper;
import com.github.lanvario.job.ar.ObjectRenderer;
import com.github.lanvario.job.ar.SurfaceTwilioVideoCapturer;
import com.github.lanvario.job.ar.TextureReader;
import com.github.lanvario.job.asset.LanvarioAssets;
import com.github.lanvario.job.exception.LanvarioRuntimeException;
import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.model.WorldItemMessage;
import com.github.lanvario.job.tool.CustomerLaserDotHandler;
import com.github.lanvario.job.util.CameraImageBuffer;
import com.github.lanvario.job.util.ImageUtils;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoConstraints;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoTrack;
import com.viro.core.Quaternion;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.commons.lang3.StringUtils;

/**
 * Customer-side job view. It draws the ARCore camera feed and the remote arrow into a
 * GLSurfaceView, streams the camera image, camera transforms and feature points, and builds
 * two-part LanvarioShots.
 */
@RequiresApi(24)
public class CustomerJobARView extends BaseJobView implements GLSurfaceView.Renderer {

    /**
     * Created in setupSurface, so it is null until prepareLocalVideo runs.
     */
    private GLSurfaceView mSurfaceView;
    private DisplayRotationHelper mDisplayRotationHelper;
    /**
     * Left null when AR is unavailable or the config is unsupported; onDrawFrame then only clears
     * the screen.
     */
    private Session mSession;
    /**
     * Receives each read-back camera image in onDrawFrame and feeds it to the local video track.
     */
    private SurfaceTwilioVideoCapturer capturer;

    // Rendering
    private final ObjectRenderer mVirtualObject = new ObjectRenderer();
    private final BackgroundRenderer mBackgroundRenderer = new BackgroundRenderer();

    // Viewport. Variables filled on changing surface.
    private int mWidth;
    /**
     * Set by onSurfaceChanged; they size the glReadPixels buffer and bitmap of the flattened shot.
     */
    private int mHeight;

    /**
     * Rejected in setupSurface when AR cannot start, otherwise resolved by the first frame
     * onDrawFrame draws.
     */
    private LanvarioResult<Boolean> localVideoDeferred;

    //ar
    private final TextureReader mTextureReader = new TextureReader();

    /**
     * A fresh array is assigned each frame rather than written in place, so a reference taken by
     * capture keeps capture-time values.
     */
    private float[] currentCameraTransform;
    /**
     * Points of the latest frame; they are sent with the next call's read-back image, which is the
     * frame they belong to.
     */
    private List<String> currentFeaturePoints;
    private SnapshotRenderer snapshotRenderer;

    // Lanvario Shot
    private LanvarioResult<ImageData> lanvarioShotDeferred;
    /**
     * Pose and points captured when capture() was called, reported with the shot rather than the
     * values at completion.
     */
    private float[] snapshotCameraTransform;
    private List<String> snapshotFeaturePoints;
    private boolean flattenedLanvarioShotNotNeeded;
    private boolean nonARLanvarioShotDidFinish;
    /**
     * Together with nonARLanvarioShotDidFinish, these flags record which halves of the pending
     * shot are done; all are cleared once it is settled.
     */
    private boolean flattenedLanvarioShotCaptureComplete;

    // Lanvario Shot write operation
    private boolean captureFlattenedLanvarioShot;
    private String flatLanvarioShotUri;
    private String nonARLanvarioShotUri;
    /**
     * Start time in ms, used only for the elapsed time logged on success.
     */
    private long lanvarioShotStartedAt;

    /**
     * Frame counter that wraps at framesToKeep, so it runs 0..255 and 255 is followed by 0.
     */
    private int currentFrameNumber = 0;
    private int framesToKeep = 256;
    /**
     * Slot of the texture submitted on the previous draw; -1 means none has been submitted yet.
     */
    private int mFrameBufferIndex = -1;

    /**
     * Read-back image size; the texture sizes below are what submitFrame reads from.
     */
    private static final int IMAGE_WIDTH = 1280;
    private static final int IMAGE_HEIGHT = 720;
    private static final int TEXTURE_WIDTH = 1920;
    private static final int TEXTURE_HEIGHT = 1080;

    private static final int SNAPSHOT_WRITE_ERROR_CODE = 600;
    private static final int AR_UNAVAILABLE_ERROR_CODE = 601;

    // Camera transform event sending.
    private final int EVENT_THROTTLE = 250;
    private long nextCameraTick = 0;

    /**
     * Laser.
     **/
    private CustomerLaserDotHandler laserHandler;

    // Arrow
    private final float[] mAnchorMatrix = new float[16];

    /**
     * Only the first scale component from the world message is used, so the arrow scales
     * uniformly.
     */
    private float scaleFactor = 1.0f;
    /**
     * Null while no arrow is shown; capture() uses it to decide whether a flattened shot is
     * needed.
     */
    private Pose arrowPos;
    private float arrowRotation = 0f;

    // Debug switches.
    private static final boolean DEBUG_SHOW_INITIAL_ARROW = false;
    private static final boolean DEBUG_PRINT_CAMERA_TRANSFORM_DATA = false;

    /**
     * Rolling window of the newest feature point strings, capped at MAX_FEATURE_POINTS, copied
     * into each capture.
     */
    private List<String> recentFeaturePoints = new ArrayList<>();
    private int MAX_FEATURE_POINTS = 500;

    /**
     * Each constructor only adds the laser handler; the GL surface, session and video track wait
     * for prepareLocalVideo.
     */
    public CustomerJobARView(Context context, AttributeSet attrs, int defStyleAttr, LanvarioJobDelegate delegate) {
        super(context, attrs, defStyleAttr, true, delegate);
        init(context);
    }

    public CustomerJobARView(Context context, AttributeSet attrs, LanvarioJobDelegate delegate) {
        super(context, attrs, true, delegate);
        init(context);
    }

    public CustomerJobARView(Context context, LanvarioJobDelegate delegate) {
        super(context, true, delegate);
        init(context);
    }

    private void init(Context context) {

        // The handler is bound to this view later, in prepareLocalVideo.
        laserHandler = new CustomerLaserDotHandler(context);
    }


    @Override public LanvarioResult<Boolean> destroy() {
        // Both are missing before prepareLocalVideo, and the session is missing where AR is not
        // available.
        if (mSession != null) {
            mSession.pause();
        }
        if (mSurfaceView != null) {
            mSurfaceView.onPause();
        }
        if (mTextureReader != null) {
            mTextureReader.destroy();
        }
        return super.destroy();
    }

    /**
     * The order matters: the surface and session come first, so the first draw can resolve the
     * result, and the snapshot renderer is attached only after the track exists.
     */
    @Override public LanvarioResult<Boolean> prepareLocalVideo() {
        localVideoDeferred = new LanvarioResult<>();

        // May reject localVideoDeferred, yet the track is still built, so video setup continues
        // without AR.
        setupSurface();
        laserHandler.initialize(this);

        VideoConstraints videoConstraints = new VideoConstraints.Builder()
                .minVideoDimensions(VideoDimensions.VGA_VIDEO_DIMENSIONS)
                .maxVideoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS)
                .minFps(10)
                .maxFps(30)
                .build();

        capturer = new SurfaceTwilioVideoCapturer();
        // The capturer gets no frames from a camera of its own; onDrawFrame pushes the read-back
        // images into it.
        localVideoTrack = LocalVideoTrack.create(
                getContext(),
                videoEnabled,
                capturer,
                videoConstraints
        );

        // The snapshot comes from the streamed video, so this half of the shot never contains the
        // arrow.
        snapshotRenderer = new SnapshotRenderer(new SnapshotListener());
        localVideoTrack.addRenderer(snapshotRenderer);

        forceLayoutRefresh();

        return localVideoDeferred;
    }

    public void setupSurface() {
        mSurfaceView = new GLSurfaceView(getContext());
        AbsoluteLayout.LayoutParams viewLayoutParams = new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0
        );
        // Index 0 places the GL surface beneath any other child views.
        addView(mSurfaceView, 0, viewLayoutParams);

        // Set up display rotation helper.
        mDisplayRotationHelper = new DisplayRotationHelper(getContext());

        // Set up GLSurfaceView.
        mSurfaceView.setPreserveEGLContextOnPause(true);
        // GLES 2 context with 8 bits per RGBA channel, a 16-bit depth buffer and no stencil.
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mSurfaceView.setRenderer(this);
        // Continuous rendering keeps onDrawFrame running every frame, which also drives the video
        // stream and pose sends.
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // message is cleared only when the session is created, so a non-null message marks
        // failure.
        Exception exception = null;
        String message = "This device does not support AR";
        try {
            mSession = new Session(getContext());
            message = null;
        } catch (UnavailableArcoreNotInstalledException e) {
            message = "Please install ARCore";
            exception = e;
        } catch (UnavailableApkTooOldException e) {
            message = "Please update ARCore";
            exception = e;
        } catch (UnavailableSdkTooOldException e) {
            message = "Please update this app";
            exception = e;
        } catch (Exception e) {
            exception = e;
        }

        // A generic exception keeps the default message. In every failure case the message is
        // logged and rejects the local video, and mSession stays null.
        if (message != null) {
            Log.e(TAG, "Exception creating session", exception);
            localVideoDeferred.reject(new LanvarioJobError(AR_UNAVAILABLE_ERROR_CODE, message, exception));
            return;
        }


        // Create default config, check is supported, create session from that config.
        Config config = getConfig(mSession);
        // An unsupported config rejects the result like a failed session, and mSession is dropped
        // so no frame uses it.
        if (!mSession.isSupported(config)) {
            message = "This device does not support AR";
            Log.e(TAG, message);
            localVideoDeferred.reject(new LanvarioJobError(AR_UNAVAILABLE_ERROR_CODE, message));
            mSession = null;
            return;
        }
        mSession.configure(config);
        // Resuming here lets session.update() return frames once the GL thread starts.
        mSession.resume();
    }

    @NonNull
    private static Config getConfig(Session session) {
        // Starts from the default config and only switches the camera to autofocus.
        Config config = new Config(session);
        // Set the FocusMode to AUTO
        config.setFocusMode(Config.FocusMode.AUTO);
        return config;
    }

    public GLSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public DisplayRotationHelper getDisplayRotationHelper() {
        return mDisplayRotationHelper;
    }

    public Session getSession() {
        return mSession;
    }

    /**
     * Called off the GL thread; it only sets state and asks for a snapshot, and the halves finish
     * later. With an arrow shown the next tracked frame reads the screen; without one that half
     * counts as done at once.
     */
    @Override public LanvarioResult<ImageData> capture() {
        lanvarioShotStartedAt = new Date().getTime();
        playCameraSound();
        lanvarioShotDeferred = new LanvarioResult<>();

        snapshotCameraTransform = currentCameraTransform;
        // Copied because recentFeaturePoints keeps changing on the GL thread after this call.
        snapshotFeaturePoints = new ArrayList<>(recentFeaturePoints);
        if (arrowPos != null) {
            captureFlattenedLanvarioShot = true;
        } else {
            flattenedLanvarioShotNotNeeded = true;
        }
        // The snapshot listener later saves the non-AR image and calls sendCapturedLanvarioShots.
        snapshotRenderer.takeSnapshot();

        return lanvarioShotDeferred;
    }

    private boolean flattenedLanvarioShotDidFinish() {
        return flattenedLanvarioShotCaptureComplete || flattenedLanvarioShotNotNeeded;
    }

    /**
     * Called by both halves; whichever finishes second settles the result. For example, if the
     * snapshot saves first, nonARLanvarioShotDidFinish is true but the flattened flag is not, so
     * nothing happens until the GL thread saves its image and calls this again.
     */
    private void sendCapturedLanvarioShots() {
        if (flattenedLanvarioShotDidFinish() && nonARLanvarioShotDidFinish) {
            // Success depends only on the non-AR shot. flatLanvarioShotUri is passed as it stands
            // and may be null.
            if (nonARLanvarioShotUri != null) {
                long elapsed = System.currentTimeMillis() - lanvarioShotStartedAt;
                // Built from the arrow state at this moment, not from when capture() was called.
                List<Bundle> objects = getARElements();
                ImageData imageData = ImageData.forARLanvarioShot(
                        nonARLanvarioShotUri, snapshotCameraTransform,
                        snapshotFeaturePoints, objects, flatLanvarioShotUri
                );
                Log.i(TAG, "LanvarioShots finished in " + elapsed + " ms");
                lanvarioShotDeferred.resolve(imageData);
            } else {
                lanvarioShotDeferred.reject(new LanvarioJobError(
                        SNAPSHOT_WRITE_ERROR_CODE, "Non AR LanvarioShot did not write to file"
                ));
            }
            // The flags and shots are reset so the next capture starts from a clean state.
            flatLanvarioShotUri = null;
            nonARLanvarioShotUri = null;
            flattenedLanvarioShotNotNeeded = false;
            flattenedLanvarioShotCaptureComplete = false;
            nonARLanvarioShotDidFinish = false;
        }
    }

    /**
     * Returns one bundle holding the arrow's pose matrix and yaw when an arrow is shown, otherwise
     * an empty list.
     */
    public List<Bundle> getARElements() {
        List<Bundle> objects = new ArrayList<>();

        if (arrowPos != null) {
            float[] transform = new float[16];
            // Pose.toMatrix writes the 4x4 pose as 16 floats in column-major order.
            arrowPos.toMatrix(transform, 0);
            Bundle object = new Bundle();
            object.putString("type", "arrow");
            object.putFloatArray("transform", transform);
            object.putFloat("rotation", arrowRotation);
            objects.add(object);
        }

        return objects;
    }

    @Override protected void addParticipantVideo(VideoTrack videoTrack) {
    }

    @Override
    protected void removeParticipantVideo(VideoTrack videoTrack) {

    }

    /**
     * Always throws; this view has no Viro scene.
     */
    @Override public LanvarioViroView getLanvarioViroView() {
        throw new LanvarioRuntimeException("Customer Job View does not have a Viro View");
    }

    /**
     * Event names not listed below are only logged.
     */
    @Override protected void handleEvent(String name, String payload) {
        Log.d(TAG, "Event " + name + ": " + payload);

        switch (name) {
            case "CLOSE_LANVARIO":
                destroy();
                break;
            case "VIDEO_DATA_RECEIVED":
                // Only a pending result is resolved, so the first of the two video events decides
                // its value.
                if (remoteVideoDeferred != null && remoteVideoDeferred.isPending()) {
                    remoteVideoDeferred.resolve(true);
                }
                break;
            case "PRO_IGNORING_VIDEO":
                if (remoteVideoDeferred != null && remoteVideoDeferred.isPending()) {
                    remoteVideoDeferred.resolve(false);
                }
                break;
            case "LASER_MOVE":
                laserHandler.handleLaserMove(payload);
                break;
            case "LASER_HIDE":
                laserHandler.handleLaserHide();
                break;
        }
    }

    /**
     * Messages for other world items are ignored; a hidden arrow resets pose, scale and yaw to
     * defaults.
     */
    @Override
    protected void handleWorldItemMessage(WorldItemMessage message) {
        Log.i(TAG, "Got updated world item: " + message);
        if (!message.isArrowMessage()) {
            return;
        }
        if (message.isHidden()) {
            arrowPos = null;
            scaleFactor = 1.0f;
            arrowRotation = 0f;
        } else {
            float[] position = message.getPosition();
            float[] rotation = message.getAngles();
            float[] scale = message.getScale();
            float yaw = message.getRotation();
            // The rotation is built from the message's three angles and converted to a quaternion
            // array for the Pose.
            Quaternion quaternion = new Quaternion(rotation[0], rotation[1], rotation[2]);
            float[] quatRotation = quaternion.toArray();
            arrowPos = new Pose(position, quatRotation);
            scaleFactor = 1f * scale[0];
            arrowRotation = yaw;
        }
    }

    /**
     * Runs on the GL thread whenever the surface is created, so all GL objects are built here.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Create the texture and pass it to ARCore session to be filled during update().
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
        mBackgroundRenderer.createOnGlThread(getContext());
        // The session is told which texture to fill only when it exists.
        if (mSession != null) {
            mSession.setCameraTextureName(mBackgroundRenderer.getTextureId());
        }
        // Prepare the other rendering objects.
        try {
            mVirtualObject.createOnGlThread(
                    getContext(), LanvarioAssets.ARROW.getName(),
                    LanvarioAssets.ARROW.getTextureFile()
            );
        } catch (IOException e) {
            Log.e(TAG, "Failed to read obj file");
        }
        // The reader reads back images at IMAGE_WIDTH by IMAGE_HEIGHT.
        mTextureReader.create(0, IMAGE_WIDTH, IMAGE_HEIGHT, false);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The helper passes the new size to the session on the next updateSessionIfNeeded.
        mDisplayRotationHelper.onSurfaceChanged(width, height);
        GLES20.glViewport(0, 0, width, height);
        mWidth = width;
        mHeight = height;
    }

    /**
     * Any throwable is caught below, so a failing frame is logged and the next frame is tried
     * again.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Clear screen to notify driver it should not load any pixels from previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // mSession is null when setupSurface found AR unavailable. The screen is still cleared
        // every frame.
        if (mSession == null || destroyed) {
            return;
        }
        // Notify ARCore session that the view size changed so that the perspective matrix and
        // the video background can be properly adjusted.
        mDisplayRotationHelper.updateSessionIfNeeded(mSession);

        try {
            Frame frame = mSession.update();

            // The read-back runs one frame behind: the first call only submits, and each later
            // call acquires the texture submitted before. currentFrameNumber,
            // currentCameraTransform and currentFeaturePoints are not yet updated here, so the
            // number, pose and points sent match that image.
            if (mFrameBufferIndex >= 0) {
                CameraImageBuffer buffer = mTextureReader.acquireFrame(mFrameBufferIndex);
                ImageUtils.embed(currentFrameNumber, buffer);
                capturer.handleImageBuffer(buffer, frame.getTimestamp());
                sendCameraTransform(currentCameraTransform, currentFrameNumber);
                sendFeaturePoints(currentFeaturePoints, frame);

                // Frees the slot so the reader can reuse it for a later submit.
                mTextureReader.releaseFrame(mFrameBufferIndex);
            }

            // This is the camera background texture, so the streamed video never contains the
            // arrow. Only the flattened LanvarioShot does.
            mFrameBufferIndex = mTextureReader.submitFrame(mBackgroundRenderer.getTextureId(), TEXTURE_WIDTH, TEXTURE_HEIGHT);

            float[] modelMatrix = new float[16];
            frame.getCamera().getPose().toMatrix(modelMatrix, 0);

            currentCameraTransform = modelMatrix;
            currentFeaturePoints = getFeaturePointsData(frame);
            addToRecentFeaturePoints(currentFeaturePoints);

            // Updated after the send above, so the next read-back carries this number.
            currentFrameNumber = (currentFrameNumber + 1) % framesToKeep;

            // Draw background.
            mBackgroundRenderer.draw(frame);


            // If not tracking, don't draw 3d objects.
            Camera camera = frame.getCamera();

            // Runs only after the background has been drawn once, so a rejected result is never
            // resolved because mSession is then null.
            if (localVideoDeferred.isPending()) { //solve after surface is initialized
                localVideoDeferred.resolve(true);
            }

            // While tracking is paused no arrow is drawn and a pending flattened capture waits for
            // a tracked frame.
            if (camera.getTrackingState() == TrackingState.PAUSED) {
                return;
            }

            // Get projection matrix.
            float[] projmtx = new float[16];
            // Near and far clip planes of 0.1 and 100 in session units.
            camera.getProjectionMatrix(projmtx, 0, 0.1f, 100.0f);

            // Get camera matrix and draw.
            float[] viewmtx = new float[16];
            camera.getViewMatrix(viewmtx, 0);

            float lightingIntensity = frame.getLightEstimate().getPixelIntensity();

            // Draw the arrow.
            if (arrowPos != null) {
                arrowPos.toMatrix(mAnchorMatrix, 0);
                mVirtualObject.updateModelMatrix(mAnchorMatrix, scaleFactor, arrowRotation);
                mVirtualObject.draw(viewmtx, projmtx, lightingIntensity);
            }

            if (captureFlattenedLanvarioShot) {
                // One int per pixel, four RGBA bytes each; a 1080 by 1920 surface gives 2,073,600
                // pixels and an 8,294,400-byte buffer.
                final int size = mHeight * mWidth;
                ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
                bb.order(ByteOrder.nativeOrder());
                gl.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
                boolean success = gl.glGetError() == GLES20.GL_NO_ERROR;
                int pixelsBuffer[] = new int[size];
                bb.asIntBuffer().get(pixelsBuffer);
                // Cleared before saving so each capture reads the screen only once.
                captureFlattenedLanvarioShot = false;
                if (success) {
                    saveFlattenedLanvarioShot(size, pixelsBuffer);
                } else {
                    // A failed read still marks this half done, so the shot can settle with
                    // flatLanvarioShotUri left null.
                    flattenedLanvarioShotCaptureComplete = true;
                    sendCapturedLanvarioShots();
                }
            }
        } catch (Throwable t) {
            // Avoid crashing the application due to unhandled exceptions.
            Log.e(TAG, "Exception on the OpenGL thread", t);
        }
    }

    /**
     * glReadPixels returns rows bottom-up, so setPixels starts at the last row (offset size -
     * mWidth) with a negative stride to flip them. With width 4 and height 3, bitmap row 0 comes
     * from ints 8..11.
     */
    private void saveFlattenedLanvarioShot(int size, int[] pixelsBuffer) {
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixelsBuffer, size - mWidth, -mWidth, 0, 0, mWidth, mHeight);
        ShortBuffer sb = ShortBuffer.wrap(new short[size]);
        short[] contents = sb.array();
        bitmap.copyPixelsToBuffer(sb);
        for (int i = 0; i < size; ++i) {
            //BGR-565 to RGB-565
            short v = contents[i];
            // Reading RGBA bytes as native ints leaves red and blue swapped, so the low 5 bits go
            // to the top and the top 5 bits go to the bottom, with green kept. For example, 0x001F
            // becomes 0xF800.
            contents[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
        }
        sb.rewind();
        bitmap.copyPixelsFromBuffer(sb);
        //cropping off top edge from GL conversion process
        bitmap = Bitmap.createBitmap(bitmap, 0, 8, bitmap.getWidth(), bitmap.getHeight() - 8);
        flatLanvarioShotUri = ImageUtils.saveFileToDevice(bitmap, getContext());
        flattenedLanvarioShotCaptureComplete = true;
        // Reports this half done; the result settles only if the snapshot half has finished too.
        sendCapturedLanvarioShots();
    }

    /**
     * Sends at most once per EVENT_THROTTLE: a send at 1000 ms sets the next allowed time to 1250
     * ms, and calls before then return. Nothing is sent while syncStream is null.
     */
    private void sendFeaturePoints(List<String> featurePoints, Frame frame) {
        long now = System.currentTimeMillis();
        if (now < nextCameraTick || syncStream == null) {
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("features", featurePoints);
        payload.put("timestamp", frame.getTimestamp());
        setItemInWorld("frame", payload);
        nextCameraTick = now + EVENT_THROTTLE;
    }

    /**
     * Reads the cloud into strings such as "0.12,-0.50,1.30"; Locale.ROOT keeps a dot as the
     * decimal separator whatever the device locale.
     */
    private List<String> getFeaturePointsData(Frame frame) {
        List<String> featurePoints;
        PointCloud pointCloud = frame.acquirePointCloud();
        FloatBuffer floatBuffer = pointCloud.getPoints();
        // Each point is four floats: x, y, z and a confidence, which is skipped.
        featurePoints = new ArrayList<>(floatBuffer.capacity() / 4);
        for (int j = 0; j < floatBuffer.capacity() / 4; j++) {
            float x = floatBuffer.get();
            float y = floatBuffer.get();
            float z = floatBuffer.get();
            floatBuffer.get();
            featurePoints.add(String.format(Locale.ROOT, "%.2f,%.2f,%.2f", x, y, z));
        }
        // The session has a limited number of point clouds, so each one is released once read.
        pointCloud.release();
        return featurePoints;
    }

    /**
     * Packs each float as its raw IEEE bits with the frame number as one extra int; a 16-float
     * matrix gives 17 ints, or 68 bytes.
     */
    public void sendCameraTransform(float modelMatrix[], int frameNumber) {
        if (localDataTrack == null) {
            return;
        }
        int[] cameraTransformData = new int[modelMatrix.length + 1];
        for (int i = 0; i < modelMatrix.length; i++) {
            cameraTransformData[i] = Float.floatToIntBits(modelMatrix[i]);
        }
        cameraTransformData[cameraTransformData.length - 1] = frameNumber;

        // A heap ByteBuffer is big-endian by default, and writing through the IntBuffer view
        // leaves its position at 0, so all 68 bytes go out.
        ByteBuffer byteBuffer = ByteBuffer.allocate(cameraTransformData.length * 4);

        // Write out the data in the same ordering as we passed them in.
        IntBuffer copyBuffer = byteBuffer.asIntBuffer();
        copyBuffer.put(cameraTransformData);

        localDataTrack.send(byteBuffer);
    }

    /**
     * Logs the first 16 ints in binary, as floats and as unsigned values, then index 16, which is
     * the frame number.
     */
    @RequiresApi(api = 26)
    private void debugPrintBeforeSend(float[] modelMatrix, int frameNumber, int[] cameraTransformData) {
        List<String> binaries = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            binaries.add("\n\t" + toBinary(cameraTransformData[i]) + " ... " + modelMatrix[i] + " ... " + Integer.toUnsignedString(cameraTransformData[i]));
        }
        Log.i("CAM_DEBUG", "Transform " + frameNumber + ": " + binaries
                + "\n\t"
                + toBinary(frameNumber)
                + " ... "
                + frameNumber
                + " ... "
                + cameraTransformData[16]
                + " ... "
                + Integer.toUnsignedString(frameNumber));
    }

    /**
     * Reinterprets the sent bytes as ints and floats to compare them with the values logged before
     * sending.
     */
    @RequiresApi(api = 26)
    private void debugPrintAfterSend(int frameNumber, ByteBuffer byteBuffer) {
        IntBuffer intBuffer = byteBuffer.asIntBuffer().asReadOnlyBuffer();
        List<String> debugIntBinaries = new ArrayList<>();
        Log.i("CAM_DEBUG", " Int buffer capacity is " + intBuffer.capacity() + ", bytes: " + byteBuffer.capacity());

        for (int i = 0; i < intBuffer.capacity(); i++) {
            int n = intBuffer.get(i);
            debugIntBinaries.add("\n\t" + toBinary(n) + " ... " + Float.intBitsToFloat(n) + " ... " + Integer.toUnsignedString(n));
        }
        Log.i("CAM_DEBUG", "CHECK AGAIN " + frameNumber + ": " + debugIntBinaries);
    }


    /**
     * Zero-pads to 32 digits; negative ints already give 32 digits.
     */
    private String toBinary(int n) {
        return StringUtils.leftPad(Integer.toBinaryString(n), 32, '0');
    }

    /**
     * Keeps the newest 500 points in order. With 490 stored and 20 new, the first 10 are appended
     * and each later one evicts the oldest, leaving 500.
     */
    private void addToRecentFeaturePoints(List<String> featurePoints) {
        for (int i = 0; i < featurePoints.size(); i++) {
            String fp = featurePoints.get(i);
            if (recentFeaturePoints.size() == MAX_FEATURE_POINTS) {
                recentFeaturePoints.remove(0);
            }
            recentFeaturePoints.add(fp);
        }
    }

    /**
     * Completes the non-AR half once snapshotRenderer delivers the frame asked for in capture().
     */
    private class SnapshotListener implements SnapshotRenderer.Listener {
        @Override
        public void onSnapshotAvailable(@NonNull Bitmap bitmap) {
            // Crop off the top rows left by the GL conversion.
            bitmap = Bitmap.createBitmap(bitmap, 0, 8, bitmap.getWidth(), bitmap.getHeight() - 8);
            nonARLanvarioShotUri = ImageUtils.saveFileToDevice(bitmap, getContext());
            // Set even if the save gave no URI; sendCapturedLanvarioShots then rejects with
            // SNAPSHOT_WRITE_ERROR_CODE.
            nonARLanvarioShotDidFinish = true;
            sendCapturedLanvarioShots();
        }
    }
}
