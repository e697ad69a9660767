/*
 * Drives a Viro renderer view whose scene camera follows camera matrices sent per frame.
 * storeCameraTransform buffers a matrix for each frame number, and consume later takes the matrix
 * for the shown frame and moves the camera node. When Viro reports that startup succeeded,
 * onSuccess builds the scene, feature-point cloud, point projector and hit tester. It then applies
 * any LanvarioShot image, camera transform and feature points already received, and the saved AR
 * elements. Touches go to the current tool, and text, measurement and arrow elements can be added,
 * edited, cleared and exported as Bundles. prepareScene and destroy forward Activity lifecycle
 * calls to the Viro view on fixed delays through a Handler.
 */
package com.github.lanvario.job.viro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.ProJobARView;
import com.github.lanvario.job.LanvarioJobError;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.ar.HitTester;
import com.github.lanvario.job.model.Coordinate;
import com.github.lanvario.job.model.RemoteCameraTransform;
import com.github.lanvario.job.model.WorldItemMessage;
import com.github.lanvario.job.offline.LanvarioConsumer;
import com.github.lanvario.job.offline.ViewProvider;
import com.github.lanvario.job.tool.MeasureLine;
import com.github.lanvario.job.tool.MeasureUtil;
import com.github.lanvario.job.tool.TextUtil;
import com.github.lanvario.job.tool.ToolHandler;
import com.github.lanvario.job.tool.ToolHandlers;
import com.github.lanvario.job.tool.ViroArrowHandler;
import com.github.lanvario.job.tool.ViroGifHandler;
import com.github.lanvario.job.tool.ViroObjectAnnotationHandler;
import com.github.lanvario.job.tool.ViroTextHandler;
import com.viro.core.AnimatedTexture;
import com.viro.core.Camera;
import com.viro.core.Matrix;
import com.viro.core.Node;
import com.viro.core.OmniLight;
import com.viro.core.Quaternion;
import com.viro.core.Scene;
import com.viro.core.Vector;
import com.viro.core.ViroContext;
import com.viro.core.ViroMediaRecorder;
import com.viro.core.ViroView;
import com.viro.core.ViroViewScene;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scene view built using the Viro Media API.
 */
public class LanvarioViroSceneView implements LanvarioConsumer<FrameNumber>, ViewProvider<ViroView>,
        ViroViewScene.StartupListener, LanvarioViroView {

    private static final String TAG = LanvarioViroSceneView.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Context context;
    private ViroView mViroView;
    private Scene mScene;
    private Node cameraNode;
    private Camera camera;
    /**
     * Field of view given to the scene camera in setupScene.
     */
    private static final float fov = 63;
    /**
     * Camera matrices keyed by frame number. storeCameraTransform adds them and
     * retreiveCameraTransform removes them as frames are consumed.
     */
    private Map<Integer, float[]> frameCameraTransformMap = new HashMap<>();
    /**
     * Frame number last consumed, used as the lower bound when stale matrices are purged.
     */
    private AtomicInteger lastFrameRead = new AtomicInteger(0);
    private ViroMediaRecorder recorder;
    private LanvarioResult<Bitmap> snapshotDeferred;
    private ViroPointProjector pointProjector;
    private ViroHitTester hitTester;
    /**
     * Identity-like rotation until applyCamera runs for the first time.
     */
    private Quaternion lastCameraRotation = new Quaternion(0, 0, 0);
    /**
     * Same list that getMeasureLines hands out. applyARElements and clear empty it, and
     * getARElements reads it.
     */
    private List<MeasureLine> measureLines = new ArrayList<>();
    private FeaturePointCloud fpCloud;
    private ToolHandler tool;
    private boolean sceneSetupComplete = false;
    private ViroTextHandler selectedText;
    private ViroArrowHandler arrowHandler;
    /**
     * Makes applyARElements take effect at most once, even though each LanvarioShot part and
     * receiveARElements call it again.
     */
    private boolean initialARElementsApplied = false;
    private List<ViroTextHandler> textHandlers = new ArrayList<>();
    /**
     * Keyed by the detected class name as given, so each label is added once until clear empties
     * the map.
     */
    private Map<String, ViroObjectAnnotationHandler> viroAnnotationTextHandlerMap = new HashMap<>();

    /**
     * The three LanvarioShot parts are buffered here because they can arrive in any order.
     * applyLanvarioShotData acts only once all three are non-null.
     */
    private float[] lanvarioShotCameraTransform;
    private String lanvarioShotImage;
    private List<String> lanvarioShotFeaturePoints;
    private List<Bundle> arElements;
    private BaseJobView jobView;
    private AnimatedTexture loadingGif;

    private Handler mainHandler;
    /**
     * Run once the scene is set up, so that a tool given before then is applied.
     */
    private Runnable sceneSetupListener;

    public LanvarioViroSceneView(Context context) {
        // The Handler binds to the looper of the thread running the constructor, and every delayed
        // lifecycle call runs there.
        mainHandler = new Handler();
        this.context = context;
        // Passing this as the StartupListener means onSuccess or onFailure is called later, once
        // the renderer has started or failed. The context must be an Activity, because
        // prepareScene and destroy cast it to one.
        this.mViroView = new ViroViewScene(this.context, this);
        mViroView.setDebug(DEBUG);
        mViroView.setDebugHUDEnabled(DEBUG);
    }

    @Override // LanvarioViroView
    public ViroView provideView() {
        return mViroView;
    }

    @Override
    public Scene getScene() {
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

    public boolean getSceneSetupStatus() {
        return sceneSetupComplete;
    }

    public void setSceneSetupListener(Runnable sceneSetupListener) {
        this.sceneSetupListener = sceneSetupListener;
    }

    @Override
    public List<MeasureLine> getMeasureLines() {
        return measureLines;
    }

    @Override
    public void destroy() {
        // The single arrow is destroyed through arrowHandler. A tool that is an arrow is only
        // dereferenced below, so the arrow is not destroyed a second time.
        if (arrowHandler != null) {
            arrowHandler.destroy();
            arrowHandler = null;
        }

        if ((tool != null) && !isArrow(tool)) {
            tool.destroy();
        } else if (tool != null) {
            tool = null;
        }

        for (ViroTextHandler handler : textHandlers) {
            handler.destroy();
        }

        final Activity activity = (Activity) context;
        Runnable pause = new Runnable() {
            public void run() {
                mViroView.onActivityPaused(activity);
            }
        };

        Runnable stop = new Runnable() {
            public void run() {
                mViroView.onActivityStopped(activity);
            }
        };

        Runnable destroy = new Runnable() {
            public void run() {
                mViroView.onActivityDestroyed(activity);
            }
        };

        // Delays of 100, 200 and 300 ms make pause, stop and destroy reach the Viro view in that
        // order, after this method has returned.
        mainHandler.postDelayed(pause, 100);
        mainHandler.postDelayed(stop, 200);
        mainHandler.postDelayed(destroy, 300);
    }

    /**
     * Returns a result that resolves with true only after the delayed resume has run, about 1000
     * ms after the call; start runs at 500 ms. It also starts loading the loading animation
     * texture, and a load failure is only logged.
     */
    public LanvarioResult<Boolean> prepareScene() {
        final LanvarioResult<Boolean> videoDeferred = new LanvarioResult<>();
        final Activity activity = (Activity) context;

        Runnable start = new Runnable() {
            public void run() {
                mViroView.onActivityStarted(activity);
            }
        };

        Runnable resume = new Runnable() {
            public void run() {
                mViroView.onActivityResumed(activity);
                videoDeferred.resolve(true);
            }
        };
        mainHandler.postDelayed(start, 500);
        mainHandler.postDelayed(resume, 1000);

        Uri gifUri = Uri.fromFile(new File("//android_asset/loading_scan.gif"));
        loadingGif = new AnimatedTexture(getViroContext(), gifUri, new AnimatedTexture.OnLoadComplete() {
            @Override
            public void onSuccess(AnimatedTexture animatedTexture) {

            }

            @Override
            public void onFailure(String s) {
                Log.w(TAG, "Unable to load loading_scan.gif: " + s);
            }
        });
        // The texture starts paused. addAnimatedGif hands it to each ViroGifHandler.
        loadingGif.pause();

        return videoDeferred;
    }

    /**
     * Tells this object to handle a new tool, keeping the previous one alive.
     */
    public void useTool(ToolHandler newTool) {
        setTool(newTool, false);
    }

    /**
     * Tells this object to handle a new tool and destroys the previous one.
     */
    public void replaceTool(ToolHandler newTool) {
        setTool(newTool, true);
    }

    /**
     * An arrow goes through setArrow, so only one arrow exists. The old tool is destroyed only
     * when replace is true and it is not the tool again, as the kept arrow is; arrowHandler is
     * cleared if that old tool was an arrow. With replace false the old tool stays alive but no
     * longer receives touches.
     */
    private void setTool(ToolHandler newTool, boolean replace) {
        // The old tool is captured before tool is reassigned, so the identity check below can tell
        // whether it survived.
        final ToolHandler oldTool = tool;

        if (newTool != null) {
            if (isArrow(newTool)) {
                setArrow((ViroArrowHandler) newTool);
            } else {
                tool = newTool;
            }
        } else {
            tool = null;
        }

        // The identity check matters for arrows. With tool = arrowA, replaceTool(arrowB) makes
        // setArrow keep arrowA, so tool == oldTool and nothing is destroyed, and arrowB is not
        // used.
        if ((oldTool != null) && replace && oldTool != tool) {
            oldTool.destroy();

            if (isArrow(oldTool)) {
                arrowHandler = null;
            }
        }
    }

    private boolean isArrow(final ToolHandler tool) {
        return (tool instanceof ViroArrowHandler);
    }

    /**
     * The first arrow passed in becomes arrowHandler. Any later arrow is dropped, and the existing
     * one becomes the active tool again.
     */
    private void setArrow(final ViroArrowHandler newArrow) {
        if (arrowHandler != null) {
            tool = arrowHandler; // back to the original arrow
        } else {
            tool = newArrow;
            arrowHandler = newArrow;
        }
    }

    @Override
    public void onTextSelected(ViroTextHandler originalViroTextHandler, BaseJobView jobView) {
        selectedText = originalViroTextHandler;
        jobView.onTextSelected(originalViroTextHandler.getText());
    }

    /**
     * Startup callback. The scene is built before the pending setup listener runs, so a tool
     * handed over earlier can act on a live scene.
     */
    @Override
    public void onSuccess() {
        Log.i(TAG, "Renderer started");
        setupScene();
        mViroView.setScene(mScene);
        if (sceneSetupListener != null) {
            sceneSetupListener.run();
        }
    }

    @Override
    public void onFailure(ViroViewScene.StartupError error, String s) {
        Log.e(TAG, "An error occurred while starting up Viro: " + s);
    }

    /**
     * sceneSetupComplete is set before applyLanvarioShotData, which checks it, so LanvarioShot data
     * received before the renderer started is applied here. fpCloud and pointProjector must exist
     * before the hit tester that uses them is built.
     */
    private void setupScene() {
        mScene = new Scene();
        Node sceneRootNode = mScene.getRootNode();
        OmniLight light = new OmniLight();
        // The start and end attenuation distances are both 100.
        light.setAttenuationEndDistance(100);
        light.setAttenuationStartDistance(100);

        sceneRootNode.addLight(light);

        // Setup the camera
        cameraNode = new Node();
        camera = new Camera();
        camera.setFieldOfView(fov);
        cameraNode.setCamera(camera);
        sceneRootNode.addChildNode(cameraNode);

        fpCloud = new FeaturePointCloud(context, mScene, DEBUG);
        pointProjector = new ViroPointProjector(mViroView);
        hitTester = new ViroHitTester(fpCloud, pointProjector);

        // takeViroSnapshot uses this recorder, so a snapshot needs setupScene to have run first.
        recorder = mViroView.getRecorder();

        mViroView.setScene(mScene);
        mViroView.setPointOfView(cameraNode);
        mViroView.setBackgroundColor(Color.TRANSPARENT);

        sceneSetupComplete = true;

        applyLanvarioShotData();
        // Touches reach tools only from here on. Before setup the view keeps its own touch
        // handling.
        setupTouchListeners();
    }

    /**
     * Needs setupScene to have run, because fpCloud stays null until then.
     */
    public void handleWorldItemMessage(WorldItemMessage worldItemMessage) {
        for (Coordinate featurePoint : worldItemMessage.getFeaturePoints()) {
            fpCloud.addFeaturePoint(featurePoint);
        }
    }

    /**
     * Null entries are skipped, and each other string is parsed into a Coordinate.
     */
    public void setFeaturePoints(List<String> featurePoints) {
        for (String strPt : featurePoints) {
            if (strPt == null) continue;
            fpCloud.addFeaturePoint(new Coordinate(strPt));
        }
    }

    @Override
    public void consume(FrameNumber frameNumber) {
        transformCamera(frameNumber);
    }

    private void setupTouchListeners() {
        mViroView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch is consumed only while a tool is set. Returning false lets the view
                // handle it otherwise.
                if (tool != null) {
                    tool.handleTouch(event);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * A transform without a frame number is logged and dropped. A second transform for the same
     * frame replaces the first.
     */
    public void storeCameraTransform(RemoteCameraTransform remoteCameraTransform) {
        FrameNumber frameNumber = remoteCameraTransform.getFrameNumber();
        if (!frameNumber.empty()) {
            float[] cam = remoteCameraTransform.getMatrix();
            frameCameraTransformMap.put(frameNumber.get(), cam);
        } else {
            Log.w(TAG, "No frame number found: " + remoteCameraTransform);
        }
    }

    private void transformCamera(FrameNumber frameNumber) {
        float[] transform = retreiveCameraTransform(frameNumber);
        // With no matrix for this frame, the camera stays at its last pose.
        if (null == transform) {
            return;
        }

        applyCamera(transform);
    }

    /**
     * Splits the 4x4 matrix into translation, scale and rotation on the camera node, extracting
     * the rotation with the scale removed. The raw matrix goes to the hit tester so that hit tests
     * use the same pose.
     */
    private void applyCamera(float[] transform) {
        Matrix cam = new Matrix(transform);
        cameraNode.setPosition(cam.extractTranslation());
        cameraNode.setScale(cam.extractScale());
        Quaternion rot = cam.extractRotation(cam.extractScale());
        cameraNode.setRotation(rot);

        lastCameraRotation = rot;
        hitTester.setCameraTransform(transform);
    }

    /**
     * Example: lastFrameRead is 5 and frame 8 arrives. Keys 5, 6 and 7 are removed, the matrix for
     * 8 is removed and returned, and lastFrameRead becomes 8. Matrices for frames ahead stay
     * stored. If the frame number goes backwards, nothing is purged and lastFrameRead simply moves
     * back.
     */
    private float[] retreiveCameraTransform(FrameNumber frameNumber) {
        if (frameNumber.empty()) {
            return null;
        }

        int currentFrame = frameNumber.get();
        int lastUsedFrame = lastFrameRead.getAndSet(currentFrame);

        for (int tmpMatrixKey = lastUsedFrame; tmpMatrixKey < currentFrame; tmpMatrixKey++) {
            frameCameraTransformMap.remove(tmpMatrixKey);
        }

        return frameCameraTransformMap.remove(frameNumber.get());
    }

    /**
     * Each receive method stores one part and retries the apply, so the order of arrival does not
     * matter.
     */
    public void receiveLanvarioShotImage(String encodedImage) {
        lanvarioShotImage = encodedImage;
        applyLanvarioShotData();
    }

    public void receiveLanvarioShotCameraTransform(float[] cameraTransform) {
        lanvarioShotCameraTransform = cameraTransform;
        applyLanvarioShotData();
    }

    public void receiveLanvarioShotFeaturePoints(List<String> lanvarioShotPoints) {
        lanvarioShotFeaturePoints = lanvarioShotPoints;
        applyLanvarioShotData();
    }

    public void receiveARElements(List<Bundle> elements, BaseJobView jobView) {
        // jobView is held only until applyARElements has created the handlers that need it, and is
        // then cleared. Elements received before setup wait until the scene exists.
        this.jobView = jobView;
        arElements = elements;
        applyARElements();
    }

    /**
     * Called from setupScene and from each receive method. It moves the camera to the shot's pose
     * and loads its feature points before the AR elements, so the elements land in the shot's
     * frame.
     */
    private void applyLanvarioShotData() {
        if (sceneSetupComplete && hasAllLanvarioShotData()) {
            Log.i(TAG, "Applying LanvarioShot Data to Viro Scene...");
            applyCamera(lanvarioShotCameraTransform);
            setFeaturePoints(lanvarioShotFeaturePoints);

            applyARElements();
        }
    }

    private boolean hasAllLanvarioShotData() {
        return lanvarioShotImage != null && lanvarioShotCameraTransform != null && lanvarioShotFeaturePoints != null;
    }

    /**
     * Each bundle is handled by its "type" key, and a missing or unknown type is skipped.
     * measureLines is cleared first, so only the saved measurements remain.
     */
    private void applyARElements() {
        if (sceneSetupComplete && !initialARElementsApplied) {
            measureLines.clear();
            if (arElements != null) {
                for (Bundle bundle : arElements) {
                    String type = bundle.getString("type");
                    if (type != null) {
                        switch (type) {
                            case "measurement":
                                List<Number> from = (List<Number>) bundle.getSerializable("from");
                                List<Number> to = (List<Number>) bundle.getSerializable("to");
                                addMeasureLine(from, to);
                                break;
                            case "arrow":
                                List<Number> transform = (List<Number>) bundle.getSerializable("transform");
                                // A missing "rotation" defaults to 0.
                                Number rot = bundle.containsKey("rotation") ? (Number) bundle.getSerializable("rotation") : 0;
                                addArrowTransform(transform, rot);
                                break;
                            case "text":
                                String text = bundle.getString("text");
                                List<Number> textTransform = (List<Number>) bundle.getSerializable("transform");
                                Number rotation = bundle.containsKey("rotation") ? (Number) bundle.getSerializable("rotation") : 0;
                                addARText(text, textTransform, rotation);
                                break;
                            default:
                        }
                    }
                }
            }
            jobView = null;
            initialARElementsApplied = true;
        }
    }

    /**
     * Each list needs at least three numbers, read as x, y and z. If either list is null, nothing
     * is added.
     */
    private void addMeasureLine(List<Number> from, List<Number> to) {
        if (from == null || to == null) return;
        Vector fromVec = new Vector(from.get(0).floatValue(), from.get(1).floatValue(), from.get(2).floatValue());
        Vector toVec = new Vector(to.get(0).floatValue(), to.get(1).floatValue(), to.get(2).floatValue());

        MeasureUtil.addMeasureNode(fromVec, this);
        MeasureUtil.addMeasureNode(toVec, this);
        MeasureUtil.addLineWithLabel(fromVec, toVec, this);
        MeasureUtil.addLineToView(fromVec, toVec, this);
    }

    /**
     * Expects at most 16 values, the entries of a 4x4 matrix, and missing ones stay 0. A new arrow
     * handler replaces arrowHandler but does not become the active tool.
     */
    private void addArrowTransform(List<Number> transform, Number rotation) {
        if (transform != null) {
            float[] toTransform = new float[16];
            int size = transform.size();
            for (int i = 0; i < size; i++) {
                toTransform[i] = transform.get(i).floatValue();
            }
            arrowHandler = (ViroArrowHandler) ToolHandlers.create("arrow", jobView, context);
            arrowHandler.updateTransformation(toTransform, rotation.floatValue());
        }
    }

    /**
     * The text's position and scale come from the matrix, while rotation is passed separately.
     * Adding the handler to textHandlers lets getARElements export it.
     */
    private void addARText(String text, List<Number> transform, Number rotation) {
        if (transform != null) {
            float[] toTransform = new float[16];
            int size = transform.size();
            for (int i = 0; i < size; i++) {
                toTransform[i] = transform.get(i).floatValue();
            }
            Matrix matrix = new Matrix(toTransform);
            Vector position = matrix.extractTranslation();
            Vector scale = matrix.extractScale();
            ViroTextHandler origText = new ViroTextHandler(jobView, text, position, scale, rotation);
            textHandlers.add(origText);
        }
    }

    public void setFeaturePointVisibility(boolean visible) {
        if (fpCloud != null) {
            fpCloud.toggleFeaturePointVisibility(visible);
        }
    }

    public LanvarioResult<Bitmap> convertSceneToLanvarioShot() {
        // Each call replaces the pending result, so only the latest request receives the
        // screenshot.
        snapshotDeferred = new LanvarioResult<>();
        takeViroSnapshot();
        return snapshotDeferred;
    }

    private void takeViroSnapshot() {
        recorder.takeScreenShotAsync(new ViroMediaRecorder.ScreenshotFinishListener() {
            @Override
            public void onSuccess(Bitmap bitmap, String url) {
                snapshotDeferred.resolve(bitmap);
            }

            @Override
            public void onError(ViroMediaRecorder.Error error) {
                Log.i(TAG, "Unable to capture LanvarioShot");
                snapshotDeferred.reject(new LanvarioJobError(error.toInt(), error.toString()));
            }
        });
    }

    /**
     * Writes the same type and key names that applyARElements reads: every measurement line, the
     * arrow only while it is visible, and every text. Object annotations are not included.
     */
    public List<Bundle> getARElements() {
        List<Bundle> elements = new ArrayList<>();
        for (MeasureLine measureLine : measureLines) {
            Vector from = measureLine.getFrom();
            Vector to = measureLine.getTo();
            Bundle bundle = new Bundle();
            bundle.putString("type", "measurement");
            bundle.putFloatArray("from", new float[]{from.x, from.y, from.z});
            bundle.putFloatArray("to", new float[]{to.x, to.y, to.z});

            elements.add(bundle);
        }

        if ((arrowHandler != null) && arrowHandler.isArrowVisible()) {
            // send arrow transformation
            float[] transform = arrowHandler.getTransform();
            float rotation = arrowHandler.getRotationRadians();
            Bundle bundle = new Bundle();
            bundle.putString("type", "arrow");
            bundle.putFloatArray("transform", transform);
            bundle.putFloat("rotation", rotation);
            elements.add(bundle);
        }

        for (ViroTextHandler textHandler : textHandlers) {
            float[] transform = textHandler.getTransformFloat();
            Bundle bundle = new Bundle();
            bundle.putString("type", "text");
            bundle.putString("text", textHandler.getText());
            bundle.putFloatArray("transform", transform);
            bundle.putFloat("rotation", textHandler.getRotationRadians());
            elements.add(bundle);
        }

        return elements;
    }

    /**
     * Places a label for a detected object at the centre of its box. The box is shifted by the
     * view's position, hit-tested into the scene, and scaled with the distance from the live
     * camera. A class name that is already labelled, or whose lowercase form is not in the fixed
     * whitelist, is ignored.
     */
    public void addObjectAnnotation(String className, float x, float y, int w, int h, ProJobARView proJobARView) {

        if (sceneSetupComplete && proJobARView != null) {

            if (viroAnnotationTextHandlerMap.containsKey(className)) {
                Log.d(TAG, "Not adding text: " + className + "... it was already detected");
            } else {

                List<String> whiteList = new ArrayList<String>() {{

                    add("laptop");
                    add("fios router");
                    add("miele washing machine");

                }};

                if(!whiteList.contains(className.toLowerCase())) {
                    Log.d(TAG, "Annotation not in whitelist");
                    return;
                }

                // Example: x=100, y=200, w=40, h=60 gives a centre of (120, 230). With the view at
                // (0, 50), the hit test point is (120, 280).
                float xMid = x + (w * 0.5f);
                float yMid = y + (h * 0.5f);

                float xGlobal = mViroView.getX() + xMid;
                float yGlobal = mViroView.getY() + yMid;

                Vector center = hitTester.testPoint(xGlobal, yGlobal).getPosition();
                ViroView viroView = proJobARView.getLanvarioViroView().provideView();
                // Example: a distance of 2 gives a scale of 2.5, while 0.5 is raised to 0.8 and
                // gives 1.0.
                float realTimeDistance = viroView.getLastCameraPositionRealtime().distance(center);

                double scaleFactor = Math.max(realTimeDistance, 0.8F) * 1.25; // scale grows with distance so text stays readable
                Vector scale = new Vector(scaleFactor, scaleFactor, scaleFactor);

                Object addedObject = addAnnotationText(className, proJobARView, center, scale);
                if (addedObject == null) {
                    Log.w(TAG, "Could not add text: " + className + "... no text handler available");
                } else {
                    Log.d("ObjAnnotation", "Adding text: " + className + "... screen: (x: " + mViroView.getX() + ", y: " + mViroView.getY() +
                            ", w: " + mViroView.getWidth() + ", h:" + mViroView.getHeight() + "), location: (x: " + xMid + ", y: " + yMid + ")," +
                            " center: (x: " + xGlobal + ", y: " + yGlobal + "), position: (x: " + center.x + ", y: " + center.y + ", z: " + center.z + "), " +
                            "distance: " + realTimeDistance + ", scale: " + scaleFactor);
                }
            }
        } else {
            Log.w(TAG, "Could not add text: " + className + "... the scene is not available");
        }
    }

    /**
     * Returns null when the scene is not ready, jobView is null or the text already has a handler.
     * Otherwise it registers and returns a new handler with rotation 0.
     */
    private ViroObjectAnnotationHandler addAnnotationText(String text, BaseJobView jobView, Vector position, Vector scale) {

        if (sceneSetupComplete && jobView != null) {

            if (viroAnnotationTextHandlerMap.containsKey(text)) {
                return null;
            } else {

                ViroObjectAnnotationHandler textHandler = new ViroObjectAnnotationHandler(jobView, text, position, scale, 0);
                viroAnnotationTextHandlerMap.put(text, textHandler);
                return textHandler;
            }
        } else {
            return null;
        }

    }

    /**
     * Returns null until the scene is set up. Otherwise it attaches the shared loading texture at
     * the given position.
     */
    private ViroGifHandler addAnimatedGif(BaseJobView jobView, Vector position, Node objectRootNode) {
        if (sceneSetupComplete && jobView != null) {
            return new ViroGifHandler(position, objectRootNode, loadingGif);
        } else {
            return null;
        }
    }

    /**
     * Does nothing until the scene and all LanvarioShot data are present. The text is placed where a
     * hit test at the view's centre lands.
     */
    public void addText(String text, BaseJobView jobView) {
        if (!sceneSetupComplete || !hasAllLanvarioShotData()) {
            return;
        }

        // getWidth and getHeight are ints, so halving truncates; a width of 1081 gives 540.
        float xMid = mViroView.getX() + (mViroView.getWidth() / 2);
        float yMid = mViroView.getY() + (mViroView.getHeight() / 2);

        Vector center = hitTester.testPoint(xMid, yMid).getPosition();
        ViroView viroView = jobView.getLanvarioViroView().provideView();
        float realTimeDistance = viroView.getLastCameraPositionRealtime().distance(center);

        double scaleFactor = Math.max(realTimeDistance, 0.8F) * 1.25; // scale grows with distance so text stays readable
        Vector scale = new Vector(scaleFactor, scaleFactor, scaleFactor);

        // Rotation starts at 0, with the same distance-based scale as object annotations.
        ViroTextHandler handler = new ViroTextHandler(jobView, text, center, scale, 0);
        textHandlers.add(handler);
    }

    /**
     * Does nothing without a selection. Otherwise it changes the selected text, deselects it and
     * forgets it.
     */
    public void updateText(String updatedText) {
        if (selectedText != null) {
            selectedText.updateText(updatedText);
            selectedText.deselectText();
            selectedText = null;
        }
    }

    /**
     * The selection is cleared whether or not one existed.
     */
    public void deleteText() {
        if (selectedText != null) {
            selectedText.destroy();
            textHandlers.remove(selectedText);
        }
        selectedText = null;
    }

    public void clear() {
        // The child list is copied first, because removing nodes changes the scene's list while it
        // is being walked. Only direct children of the root marked as arrow, measurement or text
        // nodes are removed, and mScene must exist.
        List<Node> nodes = new ArrayList<>(mScene.getRootNode().getChildNodes());
        for (Node node : nodes) {
            if (ViroArrowHandler.isArrowNode(node) || MeasureUtil.isMeasureNode(node) || TextUtil.isTextNode(node)) {
                node.removeFromParentNode();
            }
        }

        if (tool != null) {
            tool.clear();
        }

        if (arrowHandler != null) {
            arrowHandler.clear();
        }

        textHandlers.clear();
        measureLines.clear();
        viroAnnotationTextHandlerMap.clear();
    }
}
