/*
 * Shows an editable text label in a Viro AR scene and lets the user move, pinch-scale, rotate and
 * select it. setText builds a node tree: transformNode, then rotationNode, then a POV node, then
 * textNode, with the background and selection boxes under textNode. The label starts hidden and is
 * revealed after a short delay, once the text bounds can be measured. Gesture listeners on
 * transformNode write the shared scaleStart, rotateStart and moved fields, and a click that
 * follows no gesture selects the label. updateText and destroy tear the whole tree down, so the
 * node fields are replaced on each rebuild.
 */
package com.github.lanvario.job.tool;

import android.os.Handler;
import android.os.Looper;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.github.lanvario.job.viro.ViroUtils;
import com.viro.core.AnimationTimingFunction;
import com.viro.core.AnimationTransaction;
import com.viro.core.BoundingBox;
import com.viro.core.ClickListener;
import com.viro.core.ClickState;
import com.viro.core.DragListener;
import com.viro.core.GesturePinchListener;
import com.viro.core.GestureRotateListener;
import com.viro.core.Matrix;
import com.viro.core.Node;
import com.viro.core.PinchState;
import com.viro.core.RotateState;
import com.viro.core.Vector;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public class ViroTextHandler {

    public final static String TAG = ViroTextHandler.class.getSimpleName();

    private Node textNode;
    private Node boxNode;
    private Node selectedNode;
    private Node transformNode;
    private Node rotationNode;

    private float scaleStart;
    private float rotateStart;
    /**
     * Set by any rotate, pinch or drag and cleared on the next click, so the click that ends a
     * gesture does not also select the label.
     */
    private boolean moved = false;

    private final LanvarioViroView lanvarioViroView;
    private final BaseJobView jobView;
    private String text;

    private final boolean useTextWrapperFromLayoutFile; //Note: text with this set as true will not be styled

    /**
     * Bound to the main looper, so the delayed reveal step runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending delayed step of setText; destroy cancels it, so it never runs on disposed nodes.
     */
    private Runnable pendingReveal;

    public ViroTextHandler(BaseJobView jobView, String text, Vector position, Vector scale, Number rotation, boolean useTextWrapperFromLayoutFile) {

        this.jobView = jobView;
        this.lanvarioViroView = jobView.getLanvarioViroView();
        this.text = text;
        this.useTextWrapperFromLayoutFile = useTextWrapperFromLayoutFile;

        // Builds the nodes right away, but the label becomes visible only after the delayed step
        // in setText has run.
        setText(text, position, scale, rotation);
    }

    public ViroTextHandler(BaseJobView jobView, String text, Vector position, Vector scale, Number rotation){
        this(jobView, text, position, scale, rotation, false);
    }

    /**
     * The listeners go on the node passed in, which setText makes the transform node, while
     * rotation is written to rotationNode, so rotationNode must already exist.
     */
    public void setupTouchEvents(Node node) {
        node.setDragType(Node.DragType.FIXED_DISTANCE);

        node.setGestureRotateListener(new GestureRotateListener() {
            @Override
            public void onRotate(int i, Node node, float rotateRadians, RotateState rotateState) {
                if (rotateState == RotateState.ROTATE_START) {
                    rotateStart = getRotationRadians();
                    moved = true;
                }

                // Rotation is absolute from the angle captured at gesture start: 0.5 rad at start
                // plus a 0.3 rad gesture gives 0.8 rad about z.
                float rotation = rotateStart + rotateRadians;
                rotationNode.setRotation(new Vector(0f,0f, rotation));
            }
        });

        node.setGesturePinchListener(new GesturePinchListener() {
            @Override
            public void onPinch(int i, Node node, float scaleFactor, PinchState pinchState) {
                if (pinchState == PinchState.PINCH_START) {
                    // Only the z component is read and then applied to all three axes, e.g. a
                    // start scale of 0.5 and a factor of 2 give 1.0 on every axis; the start event
                    // itself changes nothing.
                    scaleStart = node.getScaleRealtime().z;
                    moved = true;
                } else {
                    node.setScale(new Vector(scaleStart * scaleFactor, scaleStart * scaleFactor, scaleStart * scaleFactor));
                }
            }
        });

        node.setDragListener(new DragListener() {
            @Override
            public void onDrag(int i, Node node, Vector vector, Vector vector2) {
                Vector currentPos = node.getPositionRealtime();
                // Keeps the current depth and takes only x and y from the drag point.
                node.setPosition(new Vector(vector.x, vector.y, currentPos.z));
                moved = true;
            }
        });

        node.setClickListener(new ClickListener() {
            @Override
            public void onClick(int i, Node node, Vector vector) {
            }

            @Override
            public void onClickState(int i, Node node, ClickState clickState, Vector vector) {
                if (clickState == ClickState.CLICKED) {
                    // moved is reset after every click, whether or not the click selected.
                    if (!moved) {
                        selectText();
                    }
                    moved = false;
                }
            }
        });
    }

    public String getText() {
        return text;
    }

    public Node getTextNode() {
        return textNode;
    }

    private void setText(String text, Vector position, Vector scale, Number rotation) {
        Node root = lanvarioViroView.getScene().getRootNode();

        transformNode = new Node();
        rotationNode = new Node();
        boxNode = new Node();
        selectedNode = new Node();

        TextUtil.setTag(transformNode, "transform");

        // Text from the layout file skips the styled background box that the reveal step builds.
        textNode = useTextWrapperFromLayoutFile ?
                TextUtil.createTextNodeFromLayoutFile(text, lanvarioViroView)
                : TextUtil.createTextNode(text, lanvarioViroView, jobView.getWidth(), jobView.getHeight());

        transformNode.addChildNode(rotationNode);
        // Both visible roots start transparent so the unmeasured layout is not shown during the
        // delay.
        transformNode.setOpacity(0);
        textNode.setOpacity(0);

        updateTransformation(position, scale, rotation.floatValue());

        root.addChildNode(transformNode);
        // textNode sits directly under the root for now so its bounding box can be measured; the
        // reveal step moves it under the POV node.
        root.addChildNode(textNode);

        setupTouchEvents(transformNode);

        //determine if any letters in text have decescenders (bottoms that go below the baseline)
        /**************************************************************************************
         * NOTE:  the only way to do this in Viro right now seems to be to use boundingbox, and
         * that is only readable in realtime, so to get accurate baseline box measurements, we
         * need a slight delay to let UI do its thing
         */
        final boolean containsDecescenders = StringUtils.containsAny(text, "gjpqy");

        // Runs 250 ms later, once the bounding box is readable.
        handler.postDelayed(pendingReveal = new Runnable() {
            @Override
            public void run() {
                BoundingBox box = textNode.getBoundingBox();

                // Pads the measured bounds, e.g. a 2 by 1 box becomes a 2.1 by 1.2 background.
                Double width = (double) (box.maxX - box.minX);
                width *= 1.05;

                Double height = (double) (box.maxY - box.minY);
                height *= 1.2;

                if(!useTextWrapperFromLayoutFile){
                    TextUtil.createBoxNode(boxNode, width.floatValue(), height.floatValue());
                }
                textNode.removeFromParentNode();

                // Lifts the boxes by a fraction of the padded height: with a height of 1.2 the
                // lift is 0.3 when descenders are present and 0.48 otherwise.
                Double yTranslateFactor = containsDecescenders ? .25d : .4d;
                Vector backgroundPos = new Vector(0d, (height * yTranslateFactor), -0.01);

                // The z offsets of -0.01 and -0.02 place the background and then the selection
                // outline behind the text, in that order.
                boxNode.setPosition(backgroundPos);

                // The selection outline is a little larger than the background, e.g. 2.163 by 1.32
                // for a 2.1 by 1.2 background.
                Double selectedWidth = width * 1.03;
                Double selectedHeight = height * 1.1;
                TextUtil.createSelectedBoxNode(selectedNode, selectedWidth.floatValue(), selectedHeight.floatValue());

                selectedNode.setPosition(new Vector(0d, (height * yTranslateFactor), -0.02));

                Node povNode = TextUtil.createPOVNode(lanvarioViroView, position);
                povNode.addChildNode(textNode);
                textNode.addChildNode(boxNode);
                textNode.addChildNode(selectedNode);
                rotationNode.addChildNode(povNode);

                // Billboard behaviour keeps the label turned toward the camera.
                transformNode.setTransformBehaviors(EnumSet.of(Node.TransformBehavior.BILLBOARD));
                // Collapses the label to zero so the following transaction animates it up to its
                // target scale over 750 ms.
                transformNode.setScale(new Vector(0f, 0f, 0f));

                transformNode.setOpacity(1);
                textNode.setOpacity(1);

                AnimationTransaction.begin();
                AnimationTransaction.setAnimationDuration(750);
                AnimationTransaction.setTimingFunction(AnimationTimingFunction.EaseIn);
                transformNode.setScale(scale);
                AnimationTransaction.commit();

            }
        }, 250);
    }

    public void updateText(String text) {
        this.text = text;
        // Live values are read before destroy disposes the nodes they come from, and are passed to
        // setText so the rebuilt label keeps its place, size and angle.
        Vector position = transformNode.getPositionRealtime();
        Vector scale = transformNode.getScaleRealtime();
        Float rotation = getRotationRadians();

        destroy();
        setText(text, position, scale, rotation);
    }

    private void selectText() {
        lanvarioViroView.onTextSelected(this, jobView);
        // Notifies the view first, then shows the selection outline; deselectText hides it again.
        selectedNode.setOpacity(1);
    }

    public void deselectText() {
        selectedNode.setOpacity(0);
    }

    public void destroy() {
        // Cancels the reveal first so it cannot touch the nodes disposed below; each node is
        // detached before it is disposed.
        handler.removeCallbacks(pendingReveal);
        textNode.removeFromParentNode();
        boxNode.removeFromParentNode();
        selectedNode.removeFromParentNode();
        rotationNode.removeFromParentNode();
        transformNode.removeFromParentNode();

        textNode.dispose();
        boxNode.dispose();
        selectedNode.dispose();
        rotationNode.dispose();
        transformNode.dispose();
    }

    public float getRotationRadians(){
        // Only the z Euler angle is kept, matching the z-only rotation that the gestures and
        // updateTransformation set.
        return rotationNode.getRotationEulerRealtime().z;
    }

    // Viro stuff

    public Matrix getTransform() {
        return transformNode.getWorldTransformRealTime();
    }

    public float[] getTransformFloat() {
        return ViroUtils.toFloatArray(getTransform());
    }

    /**
     * Position and scale go on transformNode and the z angle on rotationNode; setText calls this
     * before the reveal, which then zeroes the scale and animates it back to this value.
     */
    public void updateTransformation(Vector position, Vector scale, float rotation) {
        transformNode.setPosition(position);
        transformNode.setScale(scale);
        rotationNode.setRotation(new Vector(0f, 0f, rotation));
    }
}
