/*
 * Hosts an ARCore-backed Viro view and builds its scene, feature point cloud, point projector and
 * hit tester once the renderer reports it has started. The host context must be an Activity:
 * prepareScene replays start and resume on the Viro view after delays, and destroy replays pause,
 * stop and destroy. After setup, point cloud updates feed both a bounded list of formatted points
 * and the FeaturePointCloud, while camera updates rebuild a 4x4 transform that is handed to the
 * hit tester. Touches go to the current tool. A capture takes an AR screenshot and then a non-AR
 * one before resolving a single result that holds both images, the camera transform, the feature
 * points and the AR annotations.
 */
package com.github.lanvario.job.viro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.LanvarioJobError;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.ar.HitTester;
import com.github.lanvario.job.model.Coordinate;
import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.tool.MeasureLine;
import com.github.lanvario.job.tool.MeasureUtil;
import com.github.lanvario.job.tool.ToolHandler;
import com.github.lanvario.job.tool.ViroArrowHandler;
import com.github.lanvario.job.tool.ViroTextHandler;
import com.github.lanvario.job.util.ImageUtils;
import com.google.ar.core.Pose;
import com.viro.core.ARPointCloud;
import com.viro.core.ARScene;
import com.viro.core.AmbientLight;
import com.viro.core.CameraListener;
import com.viro.core.Node;
import com.viro.core.PointCloudUpdateListener;
import com.viro.core.Quaternion;
import com.viro.core.Vector;
import com.viro.core.ViroContext;
import com.viro.core.ViroMediaRecorder;
import com.viro.core.ViroViewARCore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LanvarioViroARView extends AbsoluteLayout implements ViroViewARCore.StartupListener, LanvarioViroView {
    private static final String TAG = LanvarioViroARView.class.getSimpleName();

	/**
	 * Rejection code used when the non-AR screenshot produced no file path.
	 */
	private static final int SNAPSHOT_WRITE_ERROR_CODE = 600;

	public enum LanvarioShotType {
		AR_STREEMSHOT,
		NON_AR_STREEMSHOT
	}

	private Context context;
    private ViroViewARCore mViroView;
    private ARScene mScene;

    private ViroHitTester hitTester;
    private FeaturePointCloud fpCloud;
	private ViroPointProjector pointProjector;
    private Quaternion lastCameraRotation;
    /**
     * Latest camera pose as a 4x4 matrix, replaced by a new array on every camera update; it is
     * null until the first update and is sent unchanged with captures.
     */
    private float[] cameraTransform;

    /**
     * Set only in setupScene, so recording and screenshots need the renderer to have started
     * first.
     */
    private ViroMediaRecorder recorder;

    private ToolHandler tool;

    private String flattenedLanvarioShotUri;
    private String nonARLanvarioShotUri;
    /**
     * Completion flags for the two halves of one capture; both must be true before a result is
     * sent, and both are reset once it is.
     */
    private boolean flattenedLanvarioShotDidFinish;
    private boolean nonARLanvarioShotDidFinish;

	/**
	 * The most recent confident feature points as "x,y,z" strings with two decimals, oldest first,
	 * capped at MAX_FEATURE_POINTS.
	 */
	private List<String> recentFeaturePoints = new ArrayList<>();
	private final int MAX_FEATURE_POINTS = 500;
	/**
	 * Points whose confidence is not above this value are skipped.
	 */
	private static final float MINIMUM_CONFIDENCE_SCORE = 0.005f;

	/**
	 * Posts the delayed lifecycle steps and the second screenshot; a no-argument Handler binds to
	 * the looper of the thread that constructs this view.
	 */
	private Handler h = new Handler();

	private final MediaActionSound sound = new MediaActionSound();

    private LanvarioResult<String> videoUriDeferred;

    private LanvarioResult<ImageData> lanvarioShotDeferred;

    private ViroArrowHandler arrowHandler;

	/**
	 * Returned live by getMeasureLines; its entries are written out by getARElements and emptied
	 * by clear.
	 */
	private List<MeasureLine> measureLines = new ArrayList<>();

	/**
	 * Run once the scene is set up, so that a tool given before then is applied.
	 */
	private Runnable sceneSetupListener;

	public LanvarioViroARView(Context context) {
        super(context);

        this.context = context;
        // Passes this view as the startup listener, so onSuccess or onFailure is called when the
        // renderer starts or fails.
        mViroView = new ViroViewARCore(context, this);
    }

	/**
	 * The result resolves true right after the resume step runs, about one second after the call,
	 * and is never rejected here. The context must be an Activity, or the cast fails.
	 */
	public LanvarioResult<Boolean> prepareScene() {

    	final LanvarioResult<Boolean> videoDeferred = new LanvarioResult<>();

		final Activity activity = (Activity) context;
		Runnable prepareStartActivity = new Runnable() {
			@Override
			public void run() {
			mViroView.onActivityStarted(activity);
			}
		};
		Runnable prepareResumeActivity = new Runnable() {
			@Override
			public void run() {
			mViroView.onActivityResumed(activity);
			videoDeferred.resolve(true);
			}
		};
		// Start is posted at 500 ms and resume at 1000 ms, so they run in that order.
		h.postDelayed(prepareStartActivity, 500);
		h.postDelayed(prepareResumeActivity, 1000);

		return videoDeferred;
    }

    @Override
    public void onSuccess() {
        Log.i(TAG, "Renderer started");
        // The scene is built before it is attached, and the setup listener runs last so that a
        // tool applied from it finds the finished scene.
        setupScene();
        mViroView.setScene(mScene);
        if (sceneSetupListener != null) {
            sceneSetupListener.run();
        }
    }

    public void setSceneSetupListener(Runnable sceneSetupListener) {
        this.sceneSetupListener = sceneSetupListener;
    }

    @Override
    public void onFailure(ViroViewARCore.StartupError error, String errorMessage) {
        // A startup failure is only logged; setupScene does not run, so the scene, recorder and
        // helpers stay null.
        Log.e(TAG, "An error occurred while starting up Viro: " + errorMessage);
    }

    private void setupScene() {
        mViroView.setCameraAutoFocusEnabled(true);
        mScene = new ARScene();
        mScene.getRootNode().addLight(new AmbientLight(Color.WHITE, 1000));
        // The point cloud and the projector are built before the hit tester, which takes both.
        fpCloud = new FeaturePointCloud(context, mScene);
        pointProjector = new ViroPointProjector(mViroView);
        hitTester = new ViroHitTester(fpCloud, pointProjector);
        recorder = mViroView.getRecorder();

        // Listeners are attached only after the fields above exist, because their callbacks use
        // fpCloud and hitTester.
        setOnTouchListener();
        setFeaturePointListener();
        setCameraTransformListener();
    }

    @Override
    public ViroViewARCore provideView() {
        return mViroView;
    }

    @Override
    public ARScene getScene() {
        return mScene;
    }

    @Override
    public ViroContext getViroContext() {
        return mViroView.getViroContext();
    }

    @Override
    public ViroPointProjector getPointProjector() {
        return pointProjector;
    }

    @Override
    public HitTester getHitTester() {
        return hitTester;
    }

    @Override
    public Quaternion getLastCameraRotation() {
        return lastCameraRotation;
    }

    /**
     * Arrow handlers go through setArrow; any other handler, or null, becomes the current tool
     * directly.
     */
    public void setTool(ToolHandler toolHandler) {
        if (toolHandler != null) {
            if (isArrow(toolHandler)) {
                setArrow((ViroArrowHandler) toolHandler);
            } else {
                this.tool = toolHandler;
            }
        } else {
            this.tool = null;
        }
    }

    /**
     * Only the first arrow handler given is kept. Later ones are ignored and the stored handler
     * becomes the tool again, so arrow state lasts across tool changes.
     */
    private void setArrow(ViroArrowHandler viroArrowHandler) {
        if (this.arrowHandler != null) {
            this.tool = arrowHandler;
        }
        else {
            this.tool = viroArrowHandler;
            this.arrowHandler = viroArrowHandler;
        }
    }

    private boolean isArrow(ToolHandler toolHandler) {
        return toolHandler instanceof ViroArrowHandler;
    }

    @Override
    public void onTextSelected(ViroTextHandler text, BaseJobView parent) {
        // do w/e. This is not supported in AR.
    }

    /*
    VIDEO RECORDING
     */

    public void startRecording() {
        String timestamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.US).format(new Date());

        // Play the start recording sound
        sound.play(MediaActionSound.START_VIDEO_RECORDING);

        // Failures after recording starts are only logged; nothing is reported back to the caller.
        recorder.startRecordingAsync("VID_" + timestamp, false, new ViroMediaRecorder.RecordingErrorListener() {
            @Override
            public void onRecordingFailed(ViroMediaRecorder.Error error) {
                Log.i(TAG, "Recording failed: " + error);
            }
        });
    }

    /**
     * Each call replaces videoUriDeferred, which resolves with the recorded file's URL or rejects
     * with the recorder's error code and text.
     */
    public LanvarioResult<String> stopRecording() {

        videoUriDeferred = new LanvarioResult<>();

        // Play the stop recording sound
        sound.play(MediaActionSound.STOP_VIDEO_RECORDING);

        recorder.stopRecordingAsync(new ViroMediaRecorder.VideoRecordingFinishListener() {
            @Override
            public void onSuccess(String url) {
                videoUriDeferred.resolve(url);
            }

            @Override
            public void onError(ViroMediaRecorder.Error error) {
                Log.i(TAG, "Failed to record video: " + error);
                videoUriDeferred.reject(new LanvarioJobError(error.toInt(), error.toString()));
            }
        });

        return videoUriDeferred;
    }

    /*
    SCREENSHOT RECORDING
     */

    public LanvarioResult<ImageData> capture() {
        // Each capture replaces the pending result, which sendCapturedLanvarioShots later resolves
        // or rejects.
        lanvarioShotDeferred = new LanvarioResult<>();
        takeViroLanvarioShot(LanvarioShotType.AR_STREEMSHOT);
        return lanvarioShotDeferred;
    }

    private void takeViroLanvarioShot(final LanvarioShotType type) {
        // Both shots of one capture use this listener, and type tells them apart.
        recorder.takeScreenShotAsync(new ViroMediaRecorder.ScreenshotFinishListener() {
            @Override
            public void onSuccess(Bitmap bitmap, String url) {
                if (type == LanvarioShotType.AR_STREEMSHOT) {
                    Runnable takeNonARScreenshot = new Runnable() {
                        @Override
                        public void run() {
                        takeViroLanvarioShot(LanvarioShotType.NON_AR_STREEMSHOT);
                        }
                    };
                    // Hiding the root node hides all virtual content, and the non-AR shot is taken
                    // 250 ms later while it is still hidden.
                    mScene.getRootNode().setVisible(false);
                    h.postDelayed(takeNonARScreenshot, 250);
                }
                // Runs for both types. The AR shot flags itself before the non-AR shot has been
                // taken, so the result waits for the second call.
                flagLanvarioShotCaptureComplete(bitmap, type);
            }

            @Override
            public void onError(ViroMediaRecorder.Error error) {
                Log.i(TAG, "Unable to capture LanvarioShot: " + error);
                // Handled as a shot without a picture, so a failed AR shot still goes on to the
                // non-AR shot.
                onSuccess(null, null);
            }
        });
    }

    private void flagLanvarioShotCaptureComplete(Bitmap bitmap, LanvarioShotType type) {
        switch (type) {
            case AR_STREEMSHOT:
                // A null bitmap from a failed shot is passed on as is; the returned path is what
                // decides success later.
                flattenedLanvarioShotUri = ImageUtils.saveFileToDevice(bitmap, getContext());
                flattenedLanvarioShotDidFinish = true;
                break;
            case NON_AR_STREEMSHOT:
                nonARLanvarioShotUri = ImageUtils.saveFileToDevice(bitmap, getContext());
                nonARLanvarioShotDidFinish = true;
                // The scene is shown again once the non-AR shot is in, whether or not that shot
                // produced an image.
                mScene.getRootNode().setVisible(true);
                break;
        }

        sendCapturedLanvarioShots();
    }

    private void sendCapturedLanvarioShots() {
        // Only the call that completes the pair does any work; the first call returns at once.
        if (nonARLanvarioShotDidFinish && flattenedLanvarioShotDidFinish) {
            // Only the non-AR path decides success; a missing AR image still resolves, with its
            // URI null.
            if (nonARLanvarioShotUri != null) {
                List<Bundle> data = getARElements();

                ImageData lanvarioShotData = ImageData.forARLanvarioShot(nonARLanvarioShotUri, cameraTransform,
                    recentFeaturePoints, data, flattenedLanvarioShotUri);

                lanvarioShotDeferred.resolve(lanvarioShotData);
            } else {
                lanvarioShotDeferred.reject(new LanvarioJobError(SNAPSHOT_WRITE_ERROR_CODE, "Non AR LanvarioShot did not write to file"));
            }
            // Resetting both flags makes the next capture wait for its own pair.
            flattenedLanvarioShotDidFinish = false;
            nonARLanvarioShotDidFinish = false;
        }
    }

    /**
     * Builds one Bundle per measure line, with type "measurement" and from and to as three-float
     * arrays. When an arrow exists and is visible, it adds one "arrow" Bundle holding the arrow's
     * transform and its rotation in radians. For example, a line from (0,0,0) to (1,0,0) becomes
     * type measurement, from {0,0,0}, to {1,0,0}.
     */
    private List<Bundle> getARElements() {
        List<Bundle> bundles = new ArrayList<>();
        for (MeasureLine measureLine : measureLines) {
            Vector v1 = measureLine.getFrom();
            Vector v2 = measureLine.getTo();

            Bundle arElement = new Bundle();

            arElement.putString("type", "measurement");
            arElement.putFloatArray("from", new float[] {v1.x, v1.y, v1.z});
            arElement.putFloatArray("to", new float[] {v2.x, v2.y, v2.z});

            bundles.add(arElement);
        }

        if (arrowHandler != null && arrowHandler.isArrowVisible()) {
            float[] transform = arrowHandler.getTransform();
            float rotate = arrowHandler.getRotationRadians();

            Bundle arElement = new Bundle();

            arElement.putString("type", "arrow");
            arElement.putFloatArray("transform", transform);
            arElement.putFloat("rotation", rotate);

            bundles.add(arElement);
        }

        return bundles;
    }

    /*
    CLEANUP
     */

    public void destroy() {
        sound.release();
        if (arrowHandler != null) {
            arrowHandler.destroy();
            arrowHandler = null;
        }

        // A non-arrow tool is destroyed here. An arrow tool is always the handler destroyed just
        // above, so it is only dropped.
        if (tool != null && !isArrow(tool)) {
            tool.destroy();
        } else if (tool != null) {
            tool = null;
        }

        final Activity activity = (Activity) context;
        Runnable pauseActivity = new Runnable() {
            @Override
            public void run() {
            mViroView.onActivityPaused(activity);
            }
        };
        Runnable stopActivity = new Runnable() {
            @Override
            public void run() {
            mViroView.onActivityStopped(activity);
            }
        };
        Runnable destroyActivity = new Runnable() {
            @Override
            public void run() {
            mViroView.onActivityDestroyed(activity);
            }
        };
        // The steps are posted 100 ms apart so that pause, stop and destroy run in that order.
        h.postDelayed(pauseActivity, 100);
        h.postDelayed(stopActivity, 200);
        h.postDelayed(destroyActivity, 300);
    }

    /*
    LISTENERS
     */

    private void setOnTouchListener() {
        mViroView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch when a tool is set; without a tool, the event
                // is left for other handlers.
                if (tool != null) {
                    tool.handleTouch(event);
                    return true;
                }
                else {
                    return false;
                }
            }
        });
    }

    private void setFeaturePointListener() {
        mScene.setPointCloudUpdateListener(new PointCloudUpdateListener() {
            @Override
            public void onUpdate(ARPointCloud pointCloud) {
                if (mViroView != null){
                    float[] fp = pointCloud.getPoints();
                    processFeaturePoints(fp);
                }
            }
        });
    }

    /**
     * Points come packed as four floats each: x, y, z and confidence. With fp = {1.234, -0.5, 2.0,
     * 0.01}, the confidence 0.01 is above 0.005, so "1.23,-0.50,2.00" is stored; Locale.ROOT keeps
     * the decimal separator a dot.
     */
    private void processFeaturePoints(float[] fp) {
        for (int i = 0; i < fp.length; i += 4) {
            float confidence = fp[i + 3];
            if (confidence > MINIMUM_CONFIDENCE_SCORE) {
                String newPoint = String.format(Locale.ROOT, "%.2f,%.2f,%.2f", fp[i], fp[i+1], fp[i+2]);
                addPointToCloud(newPoint);
            }
        }
    }

    private void addPointToCloud(String newFeaturePoint) {
        // Dropping the oldest entry when the list is exactly full keeps it at most 500 long;
        // fpCloud caps its own copy separately.
        if (recentFeaturePoints.size() == MAX_FEATURE_POINTS) {
            recentFeaturePoints.remove(0);
        }
        recentFeaturePoints.add(newFeaturePoint);
        fpCloud.addFeaturePoint(new Coordinate(newFeaturePoint));
    }

    private void setCameraTransformListener() {
        mViroView.setCameraListener(new CameraListener() {
            @Override
            public void onTransformUpdate(Vector position, Vector rotation, Vector scale) {
                // The callback's own arguments are ignored in favour of the view's realtime camera
                // position and Euler rotation.
                applyCameraPositionAndRotation(mViroView.getLastCameraPositionRealtime(), mViroView.getLastCameraRotationEulerRealtime());
                // Each update hands the hit tester the newly built matrix.
                hitTester.setCameraTransform(cameraTransform);
            }
        });
    }

    private void applyCameraPositionAndRotation(Vector lastCameraPositionRealtime, Vector lastCameraRotationEulerRealtime) {
        float[] position = lastCameraPositionRealtime.toArray();
        // Stored for getLastCameraRotation before it is turned into the pose's rotation.
        lastCameraRotation = new Quaternion(lastCameraRotationEulerRealtime.x, lastCameraRotationEulerRealtime.y, lastCameraRotationEulerRealtime.z);
        float[] rotations = lastCameraRotation.toArray();

        Pose pose = new Pose(position, rotations);
        float[] cameraPose = new float[16];
        // Pose.toMatrix fills the 16 floats with the pose as a 4x4 transform. A fresh array is
        // built each time, so a matrix that was already handed out is not changed afterwards.
        pose.toMatrix(cameraPose, 0);
        cameraTransform = cameraPose;
    }

	public void clear() {

		// Iterates over a copy so that removing nodes does not alter the list being walked; only
		// arrow and measure nodes are removed from the root.
		List<Node> rootNodes = new ArrayList<>(mScene.getRootNode().getChildNodes());
    	for (Node node : rootNodes) {
    		if (ViroArrowHandler.isArrowNode(node) || MeasureUtil.isMeasureNode(node)) {
    			node.removeFromParentNode();
			}
		}

        // Both the current tool and the kept arrow handler are cleared, including when the tool is
        // a different handler.
        if (tool != null) {
            tool.clear();
        }

        if (arrowHandler != null) {
            arrowHandler.clear();
        }

		// The list object is kept and only emptied, so anyone holding it from getMeasureLines sees
		// it empty.
		measureLines.clear();
	}

	@Override
	public List<MeasureLine> getMeasureLines() {
		return measureLines;
	}
}
