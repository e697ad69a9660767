package com.github.lanvario.job.viro;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.lanvario.job.ar.FeatureHitTestResult;
import com.github.lanvario.job.ar.HitTester;
import com.github.lanvario.job.asset.Lanvario3dAsset;
import com.github.lanvario.job.util.DisplayUtil;
import com.viro.core.AsyncObject3DListener;
import com.viro.core.Node;
import com.viro.core.Object3D;
import com.viro.core.Scene;
import com.viro.core.Vector;
import com.viro.core.ViroContext;
import com.viro.core.internal.RotationGestureDetector;

/**
 * Draggable3dObject represents a 3d object that may be manipulated with horizontal translation,
 * rotation, and scaling.
 */
public class Draggable3dObject {

    private static final String TAG = "Draggable3dObject";

    /**
     * Callback for position and transform changes.
     */
    public interface TransformChangedHandler {
        /**
         * Invoked from onTouchEvent once a tap placement or a gesture has finished.
         */
        void onUpdatedTransform(final Vector position, final Vector rotationAxis,
                                final float scale, final float rotationRadians);
    }

    public interface TransformRotationProvider {
        /**
         * @return The rotation of the object's transform.
         */
        Vector provideTransformRotation();
    }

    private final Context context;
    private ViroContext viroContext;
    private final Lanvario3dAsset asset;
    private final Scene scene;
    private final HitTester hitTester;
    private final PointProjector pointProjector;
    private final TransformRotationProvider transformRotationProvider;
    private final TransformChangedHandler transformChangedHandler;
    private final float modelScale;
    private final float modelRotation;

    private GestureDetector mGestureDetector;
    private RotationGestureDetector mRotationDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Until this is true, only taps do anything. The first successful tap adds the model to the
     * scene.
     */
    private boolean rendered = false;
    private boolean transformUpdated;

    // Thresholds for initial gestures (set to harder thresholds to prevent mistake gestures
    // when multiple finger actions occur)
    private final float translateThreshold, translateThresholdHarder, rotationThreshold, rotationThresholdHarder,
            scaleThreshold, scaleThresholdHarder;

    // Nodes used in the scene graph
    private Object3D object3D = new Object3D();
    private Node transformNode = new Node(); // Sets position, rotation and scale
    /**
     * Nested under transformNode. This keeps the user's twist about z separate from the
     * plane-aligned rotation.
     */
    private Node rotationNode = new Node(); // Sets rotation about z-axis

    // Transform variables
    private Vector currentTransformPosition, currentTransformRotation;
    /**
     * The drag's current screen position in pixels.
     */
    private float translateX, translateY;
    private float currentScale;
    private float currentRotationRadians;

    // Transform state captured when a gesture starts
    private float initialScale, initialScaleSpan;
    private float initialRotationRadians;

    // Start flags
    private boolean translating = false;
    private boolean rotating = false;
    private boolean scaling = false;

    public Draggable3dObject(Context context,
                             ViroContext viroContext,
                             Lanvario3dAsset asset,
                             Scene scene,
                             HitTester hitTester,
                             PointProjector pointProjector,
                             TransformRotationProvider transformRotationProvider,
                             TransformChangedHandler transformChangedHandler,
                             float modelScale,
                             float modelRotation) {
        this.context = context;
        this.viroContext = viroContext;
        this.asset = asset;
        this.scene = scene;
        this.hitTester = hitTester;
        this.pointProjector = pointProjector;
        this.transformRotationProvider = transformRotationProvider;
        this.transformChangedHandler = transformChangedHandler;
        this.modelScale = modelScale;
        this.modelRotation = modelRotation;
        this.translateThreshold = DisplayUtil.convertDpToPixel(40, context);
        this.translateThresholdHarder = DisplayUtil.convertDpToPixel(70, context);
        // The rotation thresholds are about 12 degrees and 18 degrees.
        this.rotationThreshold = (float) Math.PI / 15f;
        this.rotationThresholdHarder = (float) Math.PI / 10f;
        this.scaleThreshold = DisplayUtil.convertDpToPixel(90, context);
        this.scaleThresholdHarder = DisplayUtil.convertDpToPixel(140, context);

        setupGestures();
    }

    // Asset Management API

    /**
     * Add the 3d model represented by this object to the scene at a specific position
     * and with a given rotation / scale.
     *
     * @param position Absolute position in viro coordinates
     * @param rotation Rotation axis the model should be aligned with
     * @param scale Scale of the model
     * @param rotationRadians Radians of rotation around rotationAxis (same value reported by transform updated callback)
     */
    public void addModelToPosition(final Vector position,
                                   final Vector rotation,
                                   float scale,
                                   float rotationRadians) {
        setTransformPosition(position);
        setTransformRotation(rotation);
        setScale(scale);
        setRotationRadians(rotationRadians);
        object3D.loadModel(this.viroContext,
                Uri.parse(this.asset.getURI()), this.asset.getType(), new AsyncObject3DListener() {
                    @Override
                    public void onObject3DLoaded(Object3D object, Object3D.Type type) {
                        Log.i(TAG, "Loaded object successfully: " + asset.getName());
                    }

                    @Override
                    public void onObject3DFailed(String error) {
                        Log.e(TAG, "An error occurred when loading the object: " + asset.getName() + ", " + asset.getURI());
                    }
                });
        // Scene graph: root, then transformNode, then rotationNode, then object3D.
        rotationNode.addChildNode(object3D);
        rotationNode.setTag("arrow_rotation");
        transformNode.addChildNode(rotationNode);
        transformNode.setTag("arrow_transform");
        scene.getRootNode().addChildNode(transformNode);
        rendered = true;
    }

    // Transform Mutation API

    private void setTransformPosition(Vector position) {
        currentTransformPosition = position;
        transformNode.setPosition(position);
    }

    private void setTransformRotation(Vector rotation) {
        currentTransformRotation = rotation;
        transformNode.setRotation(rotation);
    }

    private void setScale(float scale) {
        currentScale = scale;
        transformNode.setScale(new Vector(scale, scale, scale));
    }

    public float getRotationRadians() {
        return currentRotationRadians;
    }

    private void setRotationRadians(float radians) {
        currentRotationRadians = radians;
        rotationNode.setRotation(new Vector(0, 0, radians));
    }

    public float[] getTransform() {
        return ViroUtils.toFloatArray(transformNode.getWorldTransformRealTime());
    }

    // Rendering API

    /**
     * Set to true when the object is added to the scene and available as a draggable object.
     *
     * @param visible True when added to the scene and interactable.
     */
    public void toggleVisibility(boolean visible) {
        // Only flips the flag and never adds or removes nodes. With false, the next tap calls
        // addModelToPosition again.
        rendered = visible;
    }

    public boolean isRendered() {
        return rendered;
    }

    /**
     * The nodes are nulled afterwards, so any later setter, getTransform, placement or second
     * dispose throws NullPointerException.
     */
    public void dispose() {
        Log.i("draggable", "Dispose called");
        object3D.removeFromParentNode();
        Log.i("draggable", "remove from parent complete" );
        object3D.dispose();
        Log.i("draggable", "dispose complete" );
        rotationNode.removeFromParentNode();
        rotationNode = null;
        transformNode.removeFromParentNode();
        transformNode = null;
    }

    // Gesture Callbacks

    /**
     * Setup all of the gestures for tap and drag movements.
     */
    private void setupGestures() {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float x = e.getX();
                float y = e.getY();
                Log.i(TAG, "Placing " + asset.getName() + " from tap at (" + x + ", " + y + ")");
                if (placeForScreenPosition(x, y)) {
                    setScale(modelScale);
                    setRotationRadians(modelRotation);
                    transformUpdated = true;
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!rendered) {
                    return false;
                }
                // Gestures with more than one finger are left to the rotation and scale detectors.
                if (e2.getPointerCount() > 1)
                    return false;

                // GestureDetector reports previous minus current. Negating gives the finger's
                // movement since the last event.
                distanceX *= -1;
                distanceY *= -1;

                if (!translating) {
                    // Check that distance travelled exceeds threshold (more difficult to cross when
                    // other gestures are active
                    float threshold = rotating || scaling ? translateThresholdHarder : translateThreshold;
                    // This distance is measured from the down event, not per step.
                    double dist = Math.sqrt(Math.pow(e2.getX() - e1.getX(), 2) + Math.pow(e2.getY() - e1.getY(), 2));
                    if (dist > threshold) {
                        translating = true;
                        // Setup initial point from the object's projected screen location
                        Vector point = pointProjector.projectPoint(currentTransformPosition.x, currentTransformPosition.y, currentTransformPosition.z);
                        // The point is offset by the delta that is added back just below, so the
                        // object keeps its place and then follows the finger's relative motion.
                        translateX = point.x - distanceX;
                        translateY = point.y - distanceY;
                        Log.i(TAG, "Start " + asset.getName() + " translation at (" + translateX + ", " + translateY + ")");
                    }
                }
                if (translating) {
                    translateX += distanceX;
                    translateY += distanceY;
                    placeForScreenPosition(translateX, translateY);

                }
                return translating;
            }
        });

        mRotationDetector = new RotationGestureDetector(new RotationGestureDetector.OnRotateGestureListener() {
            @Override
            public void onRotate(RotationGestureDetector rotateDetector) {
                if (!rendered) {
                    return;
                }
                float rot = rotateDetector.getRotateRadians();

                if (!rotating) {
                    // Check that distance travelled exceeds threshold (more difficult to cross when
                    // other gestures are active
                    float threshold = translating || scaling ? rotationThresholdHarder : rotationThreshold;
                    if (Math.abs(rot) > threshold) {
                        Log.i(TAG, "Start " + asset.getName() + " rotation");
                        rotating = true;
                        // Chosen so the first update reproduces the current angle. For example, a
                        // current angle of 1.0 and rot 0.3 give 0.7, and 0.7 + 0.3 sets 1.0 again.
                        initialRotationRadians = currentRotationRadians - rot;
                    }
                }
                if (rotating) {
                    setRotationRadians(initialRotationRadians + rot);
                }
            }

            @Override
            public void onRotateEnd(RotationGestureDetector rotateDetector) {
                if (rotating) {
                    Log.i(TAG, "Finish " + asset.getName() + " rotation at " + currentRotationRadians);
                    rotating = false;
                    transformUpdated = true;
                }
            }

            @Override
            public void onRotateBegin(RotationGestureDetector rotateDetector) {

            }
        });

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scale) {
                if (!rendered) {
                    return false;
                }
                float span = scale.getCurrentSpan();

                if (!scaling) {
                    // Check that distance travelled exceeds threshold (more difficult to cross when
                    // other gestures are active
                    float threshold = translating || rotating ? scaleThresholdHarder : scaleThreshold;
                    // The threshold is measured from the span at which this pinch began.
                    if (Math.abs(span - initialScaleSpan) > threshold) {
                        Log.i(TAG, "Start " + asset.getName() + " scaling");
                        scaling = true;
                        initialScale = currentScale;
                        // Resetting the span makes the ratio below start at 1, with no jump.
                        initialScaleSpan = span;
                    }

                }
                if (scaling) {
                    // For example, initialScale 0.5 with the span going from 300 to 450 gives
                    // 0.75.
                    setScale(initialScale * (span / initialScaleSpan));
                }
                return scaling;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Keeps events flowing. Whether scaling starts is decided by the threshold in
                // onScale, measured from this span.
                initialScaleSpan = detector.getCurrentSpan();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (scaling) {
                    Log.i(TAG, "Finish " + asset.getName() + " scaling at " + currentScale);
                    scaling = false;
                    transformUpdated = true;
                }
            }
        });

    }

    /**
     * All three detectors receive every event, so gestures can overlap. Translation ends here
     * because GestureDetector has no scroll-end callback. ACTION_UP arrives only when the last
     * finger lifts, ACTION_CANCEL when the system takes the gesture away.
     */
    public void onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        mRotationDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (translating) {
                Log.i(TAG, "Finish " + asset.getName() + " translation at (" + translateX + ", " + translateY + ")");
                translating = false;
                transformUpdated = true;
            }
        }
        if (transformUpdated) {
            Log.i(TAG, "Sending updated transform to callback");
            // Cleared first, so each change is reported once.
            transformUpdated = false;
            transformChangedHandler.onUpdatedTransform(
                    currentTransformPosition, currentTransformRotation, currentScale, currentRotationRadians);
        }
    }

    /**
     * Convenience method for placing this object on a plane at a screen-space 2d location.
     *
     * @param x x location (in pixels) on screen
     * @param y y location (in pixels) on screen
     */
    private boolean placeForScreenPosition(float x, float y) {
        // Returns false on a miss and leaves the object unchanged. A hit before the model is
        // rendered adds it at the current scale and rotation.
        long start = System.currentTimeMillis();
        FeatureHitTestResult result = hitTester.testPoint(x, y);
        if (result.isMiss()) {
            Log.i(TAG, "Hit Test missed for " + asset.getName() + "...  Event: (" + x + ", " + y + ")");
            return false;
        }
        Vector position = result.getPosition();
        Vector rotation = transformRotationProvider.provideTransformRotation();
        if (!rendered) {
            addModelToPosition(position, rotation, currentScale, currentRotationRadians);
        } else {
            setTransformPosition(position);
            setTransformRotation(rotation);
        }

        Log.i(TAG, "Location updated for " + asset.getName() + " (" + (System.currentTimeMillis() - start) + "ms): " + position.toString());
        return true;
    }
}
