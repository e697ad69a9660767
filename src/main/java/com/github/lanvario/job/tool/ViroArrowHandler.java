/*
 * Wraps one draggable arrow model in the job view's Viro scene and feeds touch events to it. The
 * constructor takes the scene, hit tester and point projector from the view and passes them to a
 * Draggable3dObject along with two callbacks. The first returns the camera's latest rotation as
 * Euler angles. The second, on AR job views only, sends each new position, rotation and scale to
 * the job view under the "arrow" key. destroy disposes the model and, on AR views, reports it
 * hidden, while clear only hides it. updateTransformation places the arrow from a stored transform
 * array.
 */
package com.github.lanvario.job.tool;

import android.content.Context;
import android.view.MotionEvent;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.ProJobARView;
import com.github.lanvario.job.ar.HitTester;
import com.github.lanvario.job.asset.LanvarioAssets;
import com.github.lanvario.job.viro.Draggable3dObject;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.github.lanvario.job.viro.ViroPointProjector;
import com.viro.core.Matrix;
import com.viro.core.Node;
import com.viro.core.Scene;
import com.viro.core.Vector;

import java.util.HashMap;
import java.util.Map;

public class ViroArrowHandler implements ToolHandler {

    private final LanvarioViroView lanvarioViroView;
    private final Draggable3dObject arrow;
    private final BaseJobView jobView;

    public static final float ARROW_MODEL_SCALE = 1.0f;
    public static final float ARROW_MODEL_ROTATION = 0.0f;
    public static final String ARROW_NODE_PREFIX = "arrow_";

    public ViroArrowHandler(BaseJobView jobView, Context context) {
        this.jobView = jobView;
        this.lanvarioViroView = jobView.getLanvarioViroView();
        HitTester hitTester = lanvarioViroView.getHitTester();
        Scene scene = lanvarioViroView.getScene();
        ViroPointProjector projector = lanvarioViroView.getPointProjector();

        arrow = new Draggable3dObject(
                context,
                lanvarioViroView.getViroContext(),
                LanvarioAssets.ARROW,
                scene,
                hitTester,
                projector,
                rotationProvider(),
                transformChangeHandler(),
                ARROW_MODEL_SCALE,
                ARROW_MODEL_ROTATION);
    }

    private Draggable3dObject.TransformRotationProvider rotationProvider() {
        return new Draggable3dObject.TransformRotationProvider() {
            @Override
            public Vector provideTransformRotation() {
                // Reads the camera rotation when called, not when the handler is built, so each
                // request gets the current orientation.
                return lanvarioViroView.getLastCameraRotation().toEuler();
            }
        };
    }

    private Draggable3dObject.TransformChangedHandler transformChangeHandler() {
        return new Draggable3dObject.TransformChangedHandler() {
            @Override
            public void onUpdatedTransform(Vector position, Vector rotation, float scale, float rotationDegrees) {
                // Only AR job views are told about moves; on other views the arrow's placement is
                // not sent anywhere.
                if (jobView instanceof ProJobARView) {
                    Map<String, Object> data = new HashMap<>();

                    // Values go out as comma-separated strings, e.g. position (1.0, 0.5, -2.0)
                    // becomes "1.0,0.5,-2.0"; scale is a single float repeated for all three axes.
                    data.put("position", String.format("%s,%s,%s", position.x, position.y, position.z));
                    data.put("angles", String.format("%s,%s,%s", rotation.x, rotation.y, rotation.z));
                    data.put("scale", String.format("%s,%s,%s", scale, scale, scale));
                    data.put("rotation", String.format("%s", rotationDegrees));

                    jobView.setItemInWorld("arrow", data);
                }
            }
        };
    }

    @Override
    public void handleTouch(MotionEvent event) {
        arrow.onTouchEvent(event);
    }

    @Override
    public void destroy() {
        if (arrow != null) {
            arrow.dispose();

            if (jobView instanceof ProJobARView) {
                Map<String, Object> data = new HashMap<>();
                // Uses the same "arrow" key as the transform updates, so the job view sees this as
                // a hidden flag for the same item.
                data.put("hidden", true);

                jobView.setItemInWorld("arrow", data);
            }
        }
    }

    @Override
    public void clear() {
        // Only hides the model; unlike destroy, it neither disposes it nor notifies the job view,
        // so the arrow can be shown again later.
        this.arrow.toggleVisibility(false);
    }

    public float[] getTransform() {
        return this.arrow.getTransform();
    }

    public float getRotationRadians() {
        return this.arrow.getRotationRadians();
    }

    /**
     * Convenience method to update Position, Rotation, Scale of the arrow.
     */
    public void updateTransformation(float[] transformFloats, float rotationAmount) {

        Matrix transform = new Matrix(transformFloats);
        Vector position = transform.extractTranslation();
        Vector scale = transform.extractScale();
        // Scale is extracted first because extractRotation needs it to strip scaling from the
        // rotation part. Only scale.x is passed on, so the y and z parts of a non-uniform scale
        // are dropped.
        Vector rotation = transform.extractRotation(scale).toEuler();

        arrow.addModelToPosition(position, rotation, scale.x, rotationAmount);
    }

    public boolean isArrowVisible() {
        return arrow.isRendered();
    }

    /**
     * Matches by tag prefix, the same way TextUtil.isTextNode does; a node with no tag is never
     * reported as an arrow node.
     */
    public static boolean isArrowNode(Node node) {
        boolean result = false;
        String tag = node.getTag();
        if (tag != null) {
            result = tag.startsWith(ARROW_NODE_PREFIX);
        }
        return result;
    }
}
