// Stand-in for ViroCore's ViroView, the Android view a scene is rendered in. Nothing is drawn:
// while the activity is resumed, each frame (on the main looper, which stands in for the rendering
// thread) calls the frame listeners and tells the camera listener where the camera is. Points are
// projected through the point-of-view camera and the view's size, and a tap that no touch listener
// takes clicks the nearest node under it. ViroCore is a renderer and is not served.
package com.viro.core;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ViroView extends FrameLayout {
    private static final long FRAME_MILLIS = 33;
    private static final float NEAR = 0.01f;
    private static final float FAR = 1000f;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final ViroContext viroContext;
    private final List<FrameListener> mFrameListeners = new CopyOnWriteArrayList<>();
    private final GLSurfaceView mSurfaceView;
    private final ViroMediaRecorder recorder;
    private Scene scene;
    private Node pointOfView;
    private CameraListener cameraListener;
    private boolean resumed;
    private boolean debug;
    private float downX;
    private float downY;

    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                renderFrame();
                handler.postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    ViroView(Context context) {
        super(context);
        viroContext = new ViroContext(context);
        // queueEvent here posts the runnable to the main looper, while Android's GLSurfaceView
        // runs queued events on its own rendering thread.
        mSurfaceView = new GLSurfaceView(context) {
            @Override
            public void queueEvent(Runnable runnable) {
                handler.post(runnable);
            }
        };
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recorder = new ViroMediaRecorder(this);
    }

    public ViroContext getViroContext() {
        return viroContext;
    }

    public ViroMediaRecorder getRecorder() {
        return recorder;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    Scene getScene() {
        return scene;
    }

    public void setPointOfView(Node pointOfView) {
        this.pointOfView = pointOfView;
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Does nothing in this stub, while ViroCore shows its debug HUD when this is enabled.
     */
    public void setDebugHUDEnabled(boolean enabled) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        if (!resumed) {
            resumed = true;
            handler.post(frameLoop);
        }
    }

    public void onActivityPaused(Activity activity) {
        resumed = false;
        handler.removeCallbacks(frameLoop);
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
        dispose();
    }

    public void dispose() {
        onActivityPaused(null);
        mFrameListeners.clear();
    }

    /** One frame: the frame listeners, then the camera listener. */
    void renderFrame() {
        for (FrameListener listener : mFrameListeners) {
            listener.onDrawFrame();
        }
        if (cameraListener != null) {
            Matrix camera = cameraTransform();
            cameraListener.onTransformUpdate(camera.extractTranslation(), getLastCameraRotationEulerRealtime(),
                    camera.multiply(new Vector(0f, 0f, -1f)).subtract(camera.extractTranslation()));
        }
    }

    /** The camera's world transform: the point of view's, or the origin looking down -z. */
    Matrix cameraTransform() {
        return pointOfView == null ? new Matrix() : pointOfView.getWorldTransformRealTime();
    }

    private float fieldOfView() {
        return pointOfView != null && pointOfView.getCamera() != null ? pointOfView.getCamera().getFieldOfView() : 60;
    }

    public Vector getLastCameraPositionRealtime() {
        return cameraTransform().extractTranslation();
    }

    public Vector getLastCameraRotationEulerRealtime() {
        Matrix camera = cameraTransform();
        return camera.extractRotation(camera.extractScale()).toEuler();
    }

    /** World point to screen: x and y in pixels, z the depth from 0 (near) to 1 (far). */
    public Vector projectPoint(Vector world) {
        Vector eye = cameraTransform().invert().multiply(world);
        float[] tangents = halfFieldTangents();
        float distance = -eye.z;
        float ndcX = eye.x / distance / tangents[0];
        float ndcY = eye.y / distance / tangents[1];
        float ndcZ = (FAR + NEAR) / (FAR - NEAR) - 2 * FAR * NEAR / ((FAR - NEAR) * distance);
        return new Vector((ndcX + 1) / 2 * getWidth(), (1 - ndcY) / 2 * getHeight(), (ndcZ + 1) / 2);
    }

    /** Screen point (x and y in pixels, z the depth from 0 to 1) to world. */
    public Vector unprojectPoint(Vector screen) {
        float[] tangents = halfFieldTangents();
        float ndcX = 2 * screen.x / getWidth() - 1;
        float ndcY = 1 - 2 * screen.y / getHeight();
        float ndcZ = 2 * screen.z - 1;
        float distance = 2 * FAR * NEAR / ((FAR + NEAR) - ndcZ * (FAR - NEAR));
        Vector eye = new Vector(ndcX * tangents[0] * distance, ndcY * tangents[1] * distance, -distance);
        return cameraTransform().multiply(eye);
    }

    /** tan of half the field of view across x and y; the field of view spans the larger side. */
    private float[] halfFieldTangents() {
        float tangent = (float) Math.tan(Math.toRadians(fieldOfView() / 2));
        float width = Math.max(getWidth(), 1);
        float height = Math.max(getHeight(), 1);
        return width >= height
                ? new float[]{tangent, tangent * height / width}
                : new float[]{tangent * width / height, tangent};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps reach nodes in this stub. A down and an up become click states, and an up
        // within 20 pixels of its down also becomes a click, always with source 0. Drag, pinch and
        // rotate listeners are never called, unlike in ViroCore, which reports those gestures.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            click(event.getX(), event.getY(), ClickState.CLICK_DOWN);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            click(event.getX(), event.getY(), ClickState.CLICK_UP);
            if (Math.hypot(event.getX() - downX, event.getY() - downY) < 20) {
                click(event.getX(), event.getY(), ClickState.CLICKED);
            }
        }
        return true;
    }

    private void click(float x, float y, ClickState state) {
        Node hit = scene == null ? null : nodeAt(x, y);
        Node target = hit == null ? null : hit.findClickTarget();
        if (target != null) {
            // The reported location is the hit node's world position, not the point on its
            // geometry that was touched, as ViroCore reports.
            Vector location = hit.getWorldTransformRealTime().extractTranslation();
            target.getClickListener().onClickState(0, target, state, location);
            if (state == ClickState.CLICKED) {
                target.getClickListener().onClick(0, target, location);
            }
        }
    }

    /** The nearest visible node whose geometry covers the screen point. */
    private Node nodeAt(float x, float y) {
        Node nearest = null;
        float nearestDepth = Float.MAX_VALUE;
        List<Node> pending = new ArrayList<>();
        pending.add(scene.getRootNode());
        while (!pending.isEmpty()) {
            Node node = pending.remove(pending.size() - 1);
            if (!node.isVisible() || node.ignoresEvents()) {
                continue;
            }
            pending.addAll(node.getChildNodes());
            if (node.getGeometry() == null) {
                continue;
            }
            BoundingBox box = node.getBoundingBox();
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            float depth = Float.MAX_VALUE;
            for (float cornerX : new float[]{box.minX, box.maxX}) {
                for (float cornerY : new float[]{box.minY, box.maxY}) {
                    for (float cornerZ : new float[]{box.minZ, box.maxZ}) {
                        Vector screen = projectPoint(new Vector(cornerX, cornerY, cornerZ));
                        minX = Math.min(minX, screen.x);
                        maxX = Math.max(maxX, screen.x);
                        minY = Math.min(minY, screen.y);
                        maxY = Math.max(maxY, screen.y);
                        depth = Math.min(depth, screen.z);
                    }
                }
            }
            if (depth >= 0 && depth <= 1 && x >= minX && x <= maxX && y >= minY && y <= maxY && depth < nearestDepth) {
                nearest = node;
                nearestDepth = depth;
            }
        }
        return nearest;
    }
}
