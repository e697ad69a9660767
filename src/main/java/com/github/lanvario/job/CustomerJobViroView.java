/*
 * Customer-side AR job view: an ARCore Viro view fills the layout, and once Viro reports startup
 * success, a video track is built from the Viro view's frames and a starter scene is set. The
 * local video result returned by prepareLocalVideo resolves true only when AR tracking
 * initialises; a startup failure is only logged. For every frame the capturer sends, the delegate
 * packs the camera transform and frame number into bytes and sends them on the local data track,
 * if there is one. Snapshots come from a renderer on the local track and are written as JPEG files
 * to app-private storage.
 */
package com.github.lanvario.job;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.ar.ARVideoCapturerDelegate;
import com.github.lanvario.job.exception.LanvarioRuntimeException;
import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.tool.CustomerLaserDotHandler;
import com.github.lanvario.job.util.CameraImageBuffer;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.github.lanvario.job.viro.ViroTwilioVideoCapturer;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoConstraints;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoTrack;
import com.viro.core.ARAnchor;
import com.viro.core.ARNode;
import com.viro.core.ARScene;
import com.viro.core.Box;
import com.viro.core.Material;
import com.viro.core.Node;
import com.viro.core.Text;
import com.viro.core.Texture;
import com.viro.core.Vector;
import com.viro.core.ViroViewARCore;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@RequiresApi(api = Build.VERSION_CODES.N)
public class CustomerJobViroView extends BaseJobView implements ViroViewARCore.StartupListener {
    /**
     * Compile-time false, so the debug logging branches in the capture delegate do not run.
     */
    private static final boolean DEBUG_PRINT_CAMERA_TRANSFORM_DATA = false;
    /**
     * Built in setupVideoTrack after Viro startup, and destroyed in destroy().
     */
    private ViroTwilioVideoCapturer capturer;
    private CustomerLaserDotHandler laserHandler;
    /**
     * Fetched lazily on first use in bitmapFromAsset.
     */
    private AssetManager mAssetManager;
    private ARScene mArScene;
    private ViroViewARCore mViroView;
    private SnapshotRenderer snapshotRenderer;
    private LanvarioResult<ImageData> snapshotDeferred;
    /**
     * Resolved by the tracking-initialised runnable set up in setupScene.
     */
    private LanvarioResult<Boolean> localVideoDeferred;

    public CustomerJobViroView(Context context, LanvarioJobDelegate delegate) {
        super(context, true, delegate);
        init(context);
    }

    public CustomerJobViroView(Context context, AttributeSet attrs, LanvarioJobDelegate delegate) {
        super(context, attrs, true, delegate);
        init(context);
    }

    public CustomerJobViroView(Context context, AttributeSet attrs, int defStyleAttr, LanvarioJobDelegate delegate) {
        super(context, attrs, defStyleAttr, true, delegate);
        init(context);
    }

    public ViroViewARCore getViroView() {
        throw new LanvarioRuntimeException("Customer Job View does not have a Viro View");
    }

    private void init(Context context) {
        laserHandler = new CustomerLaserDotHandler(context);
    }

    /**
     * Every resource is null-checked because prepareLocalVideo or the Viro startup callback may
     * never have run. The scene is disposed first, then the view, then the capturer, and the base
     * class cleanup runs last.
     */
    @Override
    public LanvarioResult<Boolean> destroy() {
        if (mArScene != null) {
            mArScene.dispose();
        }
        if (mViroView != null) {
            mViroView.dispose();
        }
        if (capturer != null) {
            capturer.destroy();
        }
        return super.destroy();
    }

    @Override
    public LanvarioResult<Boolean> prepareLocalVideo() {
        // Created before the Viro view starts, so that it already exists when the startup callback
        // builds the scene that resolves it.
        localVideoDeferred = new LanvarioResult<>();

        // create the viro view
        mViroView = new ViroViewARCore(getContext(), this);

        // add the viro view filling this view
        addView(mViroView, 0, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
        // The activity is already running, so the view is started and resumed by hand.
        mViroView.onActivityStarted((Activity) getContext());
        // The cast requires the context to be an Activity; any other context throws
        // ClassCastException.
        mViroView.onActivityResumed((Activity) getContext());

        laserHandler.initialize(this);

        // Returned while still pending; it settles only after startup succeeds and tracking
        // initialises.
        return localVideoDeferred;
    }

    @Override
    public void onSuccess() {
        // The capturer wraps mViroView, so this runs only in the startup callback, once the view
        // exists. After that, the scene is built.
        setupVideoTrack();
        setupScene();

        // force a relayout
        forceLayoutRefresh();
    }

    @Override
    public void onFailure(ViroViewARCore.StartupError error, String errorMessage) {
        // Only logged here; the local video result is not settled on this path.
        Log.e(TAG, "An error occurred while starting up Viro: " + errorMessage);
    }

    private void setupVideoTrack() {
        // Unlike the plain camera view, the resolution may range from VGA up to 720p, with 10 to
        // 30 fps.
        VideoConstraints videoConstraints = new VideoConstraints.Builder()
                .minVideoDimensions(VideoDimensions.VGA_VIDEO_DIMENSIONS)
                .maxVideoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS)
                .minFps(10)
                .maxFps(30)
                .build();


        // The capturer takes its frames from the Viro view and reports each one to
        // capturerDelegate() with its transform, frame number and image buffer.
        capturer = new ViroTwilioVideoCapturer(mViroView, capturerDelegate());
        localVideoTrack = LocalVideoTrack.create(
                getContext(),
                videoEnabled,
                capturer,
                videoConstraints);

        // Attached to the local track so that capture() can grab the frame that was last sent.
        snapshotRenderer = new SnapshotRenderer(new SnapshotListener());
        localVideoTrack.addRenderer(snapshotRenderer);
    }

    private void setupScene() {
        // construct the scene to show
        mArScene = new ARScene();

        // display point cloud
        mArScene.displayPointCloud(true);

        // set up and add some text
        final Text helloWorldText = new Text(mViroView.getViroContext(), "Initializing...", "Roboto", 30,
                0xFFFFFFFF, 2f, 1,
                Text.HorizontalAlignment.CENTER, Text.VerticalAlignment.CENTER,
                Text.LineBreakMode.NONE, Text.ClipMode.CLIP_TO_BOUNDS, 1);

        // Places the text one unit along negative z from the origin, scaled to 0.3 in every axis.
        Node textNode = new Node();
        textNode.setPosition(new Vector(0f, 0, -1f));
        textNode.setScale(new Vector(.3, .3, .3));
        textNode.setGeometry(helloWorldText);

        mArScene.getRootNode().addChildNode(textNode);

        // In the scene create a node, apply a grid material and attach it to the scene
        Box aBox = new Box(.3f, .3f, .3f);
        // If the asset is missing or cannot be read, this is null and the box keeps its default
        // material.
        Bitmap bitmap = bitmapFromAsset("grid_bg.jpg");

        if (bitmap != null) {
            Texture texture = new Texture(bitmap, Texture.Format.RGBA8, true, true);
            Material material = new Material();
            material.setDiffuseTexture(texture);
            aBox.setMaterials(Arrays.asList(material));
        }

        Node node = new Node();
        node.setPosition(new Vector(0.0, -0.5f, -0.5f));
        node.setGeometry(aBox);

        mArScene.getRootNode().addChildNode(node);

        // When tracking initialises, the placeholder text is replaced and the local video result
        // resolves true.
        ARSceneListener sceneListener = new ARSceneListener();
        sceneListener.setOnTrackingInitializedRunnable(new Runnable() {
            @Override
            public void run() {
                helloWorldText.setText("Hello World!");
                localVideoDeferred.resolve(true);
            }
        });
        mArScene.setListener(sceneListener);

        mViroView.setScene(mArScene);
    }

    /**
     * The asset manager is cached on first call. try-with-resources closes the stream on both
     * paths, and an IOException turns into a logged warning and a null return.
     */
    private Bitmap bitmapFromAsset(String assetName) {
        if (mAssetManager == null) {
            mAssetManager = getResources().getAssets();
        }

        try (InputStream istr = mAssetManager.open(assetName)) {
            return BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            Log.w("Viro", "Unable to find image [" + assetName + "] in assets! Error: " + e.getMessage());
            return null;
        }
    }

    @Override
    public LanvarioResult<ImageData> capture() {
        // No camera sound is played on this path; the result is replaced and settled later by
        // SnapshotListener.
        snapshotDeferred = new LanvarioResult<>();
        snapshotRenderer.takeSnapshot();

        return snapshotDeferred;
    }

    private class SnapshotListener implements SnapshotRenderer.Listener {
        private static final int SNAPSHOT_WRITE_ERROR_CODE = 600;
        private static final int JPEG_QUALITY = 100;

        @Override
        public void onSnapshotAvailable(Bitmap bitmap) {
            // The bitmap is compressed in memory at full JPEG quality before anything touches the
            // file system.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outStream);
            byte[] byteArray = outStream.toByteArray();

            // The file is named from the current time in milliseconds, for example
            // frame_1700000000000.jpg.
            String fileName = "frame_" + new Date().getTime() + ".jpg";
            Context context = getContext();

            try{
                // MODE_PRIVATE writes into the app's internal files directory, replacing any file
                // with the same name. getFileStreamPath below resolves that same location.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    fos.write(byteArray);
                } finally {
                    fos.close();
                }

                String filepath = context.getFileStreamPath(fileName).getAbsolutePath();
                ImageData snapshot = ImageData.forNonARLanvarioShot(filepath);
                snapshotDeferred.resolve(snapshot);

            } catch (Exception e) {
                Log.e(TAG, "Could not write jpeg to file", e);
                snapshotDeferred.reject(new LanvarioJobError(SNAPSHOT_WRITE_ERROR_CODE, "Could not write jpeg to file", e));
            }
        }
    }

    @Override
    protected void addParticipantVideo(VideoTrack videoTrack) {
        // do nothing
    }

    /**
     * Returns null here instead of throwing.
     */
    @Override
    public LanvarioViroView getLanvarioViroView() {
        return null;
    }

    @Override
    protected void removeParticipantVideo(VideoTrack videoTrack) {
        // do nothing
    }

    @Override
    protected void handleEvent(String messageType, String payload) {
        Log.d(TAG, "Event " + messageType + ": " + payload);

        // Same routing as the plain customer view: the first video status message to arrive
        // settles the remote-video result, and unknown types are ignored.
        switch (messageType) {
            case "CLOSE_LANVARIO":
                destroy();
                break;
            case "PRO_IGNORING_VIDEO":
                if (remoteVideoDeferred != null && remoteVideoDeferred.isPending()) {
                    remoteVideoDeferred.resolve(false);
                }
                break;
            case "VIDEO_DATA_RECEIVED":
                if (remoteVideoDeferred != null && remoteVideoDeferred.isPending()) {
                    remoteVideoDeferred.resolve(true);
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

    private ARVideoCapturerDelegate capturerDelegate() {
        return new ARVideoCapturerDelegate() {

            @Override
            public void sending(float[] transform, int frameNumber, CameraImageBuffer buffer) {
                // Without a data track the frame's transform is dropped, and nothing is sent.
                if (localDataTrack == null) {
                    return;
                }

                // transform floats as raw int bits, followed by the frame number
                int[] ints = new int[transform.length + 1];

                // floatToIntBits keeps the exact bit pattern so the receiver can restore each
                // value with intBitsToFloat; for example, 1.0f becomes 0x3F800000.
                for (int i = 0, n = transform.length; i < n; i++) {
                    ints[i] = Float.floatToIntBits(transform[i]);
                }
                ints[ints.length - 1] = frameNumber;

                if (DEBUG_PRINT_CAMERA_TRANSFORM_DATA) {
                    debugPrintBeforeSend(transform, frameNumber, ints);
                }

                // Four bytes per int, so a 16-float transform plus the frame number gives 17 ints
                // and 68 bytes. The int view writes from index 0 without moving the byte buffer's
                // position, so the whole buffer is sent, in the default big-endian order.
                ByteBuffer byteBuffer = ByteBuffer.allocate(ints.length * 4);
                byteBuffer.asIntBuffer().put(ints);

                if (DEBUG_PRINT_CAMERA_TRANSFORM_DATA) {
                    debugPrintAfterSend(frameNumber, byteBuffer);
                }

                localDataTrack.send(byteBuffer);
            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void debugPrintBeforeSend(float[] transform, int frameNumber, int[] ints) {
        List<String> messages = new ArrayList<>();
        // The loop is fixed at 16, so it expects a 16-element transform, and ints[16] is then the
        // frame number.
        for (int i = 0; i < 16; i++) {
            messages.add("\n\t" + toBinary(ints[i]) + " ... " + transform[i] + " ... " + Integer.toUnsignedString(ints[i]));
        }
        Log.i("CAM_DEBUG", "Transform " + frameNumber + ": " + messages + "\n\t" + toBinary(frameNumber) + " ... " + frameNumber + " ... " + ints[16] + " ... " + Integer.toUnsignedString(frameNumber));
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void debugPrintAfterSend(int frameNumber, ByteBuffer byteBuffer) {
        // Reads the packed bytes back through a fresh int view to check that each value
        // round-trips.
        IntBuffer intBuffer = byteBuffer.asIntBuffer().asReadOnlyBuffer();
        List<String> messages = new ArrayList<>();

        Log.i("CAM_DEBUG", " Int buffer capacity is " + intBuffer.capacity() + ", bytes: " + byteBuffer.capacity());
        for (int i = 0; i < intBuffer.capacity(); i++) {
            int value = intBuffer.get(i);
            float f = Float.intBitsToFloat(value);
            messages.add("\n\t" + toBinary(value) + " ... " + f + " ... " + Integer.toUnsignedString(value));
        }
        Log.i("CAM_DEBUG", "CHECK AGAIN " + frameNumber + ": " + messages);
    }

    /**
     * Pads to all 32 bits; for example, 5 becomes 29 zeros followed by 101.
     */
    private String toBinary(int i) {
        return StringUtils.leftPad(Integer.toBinaryString(i), 32, '0');
    }

    /**
     * Only tracking initialisation triggers an action; the other callbacks are intentionally
     * empty.
     */
    protected static class ARSceneListener implements ARScene.Listener {

        private Runnable mOnTrackingInitializedRunnable;

        public void setOnTrackingInitializedRunnable(Runnable runnable) {
            mOnTrackingInitializedRunnable = runnable;
        }

        @Override
        public void onTrackingInitialized() {
            // Without a runnable set, tracking initialisation is ignored.
            if (mOnTrackingInitializedRunnable != null) {
                mOnTrackingInitializedRunnable.run();
            }
        }

        @Override
        public void onTrackingUpdated(ARScene.TrackingState trackingState, ARScene.TrackingStateReason trackingStateReason) {

        }

        @Override
        public void onAmbientLightUpdate(float v, Vector vector) {

        }

        @Override
        public void onAnchorFound(ARAnchor arAnchor, ARNode arNode) {

        }

        @Override
        public void onAnchorUpdated(ARAnchor arAnchor, ARNode arNode) {

        }

        @Override
        public void onAnchorRemoved(ARAnchor arAnchor, ARNode arNode) {

        }
    }
}
