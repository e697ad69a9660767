/*
 * Places a text label tied to a point in the scene. It uses a small blue sphere at the point, a
 * short line out to a fixed offset, and the text in a white box with a blue border. Construction
 * adds the sphere, the line and the still-transparent text right away. A runnable posted 250 ms
 * later on the main looper then measures the text and builds the box. It moves the text under a
 * distance-scaled node inside the billboarded transform node, then shows it and animates it in.
 * destroy cancels that pending step, then removes and disposes every node. getTransform and
 * getRotationRadians read the placement back.
 */
package com.github.lanvario.job.tool;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.github.lanvario.job.viro.ViroUtils;
import com.viro.core.AnimationTimingFunction;
import com.viro.core.AnimationTransaction;
import com.viro.core.BoundingBox;
import com.viro.core.Material;
import com.viro.core.Matrix;
import com.viro.core.Node;
import com.viro.core.Polyline;
import com.viro.core.Sphere;
import com.viro.core.Vector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public class ViroObjectAnnotationHandler {

    public static final String TAG = "ViroObjectAnnotationHandler";

    private Node lineNode;
    private Node originNode;
    private Node textNode;
    private Node boxNode;
    /**
     * Child of transformNode that carries only the z rotation; after the delayed step, the POV
     * node, text and box hang below it.
     */
    private Node rotationNode;
    private Node transformNode;

    private final LanvarioViroView lanvarioViroView;
    private final BaseJobView jobView;
    private String text;

    /**
     * Bound to the main looper, so the delayed display step always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending delayed step of displayText; destroy cancels it, so it never runs on disposed
     * nodes.
     */
    private Runnable pendingDisplay;

    public ViroObjectAnnotationHandler(BaseJobView jobView, String text, Vector position, Vector scale, Number rotation) {
        this.jobView = jobView;
        this.lanvarioViroView = jobView.getLanvarioViroView();
        this.text = text;

        setText(text, position, scale, rotation);
    }

    public String getText() {
        return this.text;
    }

    public Node getTextNode() {
        return this.textNode;
    }

    private void setText(String text, Vector position, Vector scale, Number rotation) {
        Node root = lanvarioViroView.getScene().getRootNode();

        transformNode = new Node();
        rotationNode = new Node();
        boxNode = new Node();

        // The line ends at this offset from the anchor, and the same vector is added to the label
        // position so the label meets the line's end.
        final Vector postionToOffset = new Vector(0.03f, 0.03f, 0f);

        addOriginNode(root, position, scale, rotation);
        displayOriginToTextLine(root, position, scale, rotation, postionToOffset);

        TextUtil.setTag(transformNode, "transform");

        // Built at the job view's width and height and kept at zero opacity until the delayed step
        // has measured it and framed it in the box.
        textNode = TextUtil.createTextNode(text, lanvarioViroView, jobView.getWidth(), jobView.getHeight());

        transformNode.addChildNode(rotationNode);
        transformNode.setOpacity(0f);
        textNode.setOpacity(0f);
        root.addChildNode(transformNode);
        root.addChildNode(textNode);

        displayText(position, scale, rotation, postionToOffset);
    }

    private void displayText(final Vector position, final Vector scale, final Number rotation, final Vector postionToOffset) {
        // Text with letters that drop below the baseline gets a lower box offset, 0.25 of the box
        // height instead of 0.4.
        boolean containsDecescenders = StringUtils.containsAny(text, "gjpqy");

        // Reads the bounding box 250 ms after the text was added to the scene. The runnable is
        // kept in pendingDisplay so destroy can cancel it.
        handler.postDelayed(pendingDisplay = new Runnable() {
            @Override
            public void run() {
                // measure the bounding box around the text.
                BoundingBox boundingBox = textNode.getBoundingBox();

                // pad the box a little around the text
                Double boxWidth = (boundingBox.maxX - boundingBox.minX) * 1.05;
                // Padding example: text 2.0 wide and 1.0 high gives a box 2.1 wide and 1.2 high.
                Double boxHeight = (boundingBox.maxY - boundingBox.minY) * 1.2;

                // create a box container
                TextUtil.createBoxNode(boxNode, boxWidth.floatValue(), boxHeight.floatValue());

                // detach the text so it can be re-parented under the POV node
                textNode.removeFromParentNode();

                double boxOffset = containsDecescenders ? 0.25d : 0.4d;
                // Lifts the box by a share of its height and sets it 0.01 behind the text, so the
                // text draws in front. For example, a height of 1.2 without descenders gives y
                // 0.48.
                boxNode.setPosition(new Vector(0f,boxHeight * boxOffset,-0.01f));

                // put the text under the POV node and the box under the text
                Node povNode = TextUtil.createPOVNode(lanvarioViroView, position);
                povNode.addChildNode(textNode);
                textNode.addChildNode(boxNode);
                rotationNode.addChildNode(povNode);

                // Billboarding makes the transform node, and everything under it, turn to face the
                // camera.
                transformNode.setTransformBehaviors(EnumSet.of(Node.TransformBehavior.BILLBOARD));

                // show text and box node
                textNode.setOpacity(1f);
                transformNode.setOpacity(1f);

                // Adds half the padded box size, times the POV scale, to the anchor plus offset,
                // so the label sits up and to the right of the line end. Example: width 2.1 with
                // POV scale 0.044 (camera 2 units away) shifts x by about 0.046.
                Vector textPosition = new Vector(
                        position.x + postionToOffset.x + ((boxWidth * 0.5) * povNode.getScaleRealtime().x),
                        position.y + postionToOffset.y + ((boxHeight * 0.5) * povNode.getScaleRealtime().y) + 0.001,
                        position.z + postionToOffset.z
                );

                updateTransformation(textPosition, scale, rotation.floatValue());

                // Resets the scale to zero after updateTransformation set it. The committed
                // setScale below then grows the label from nothing to the requested scale over 350
                // ms, after a 100 ms delay.
                transformNode.setScale(new Vector());
                AnimationTransaction.begin();
                AnimationTransaction.setAnimationDuration(350);
                AnimationTransaction.setAnimationDelay(100);
                AnimationTransaction.setTimingFunction(AnimationTimingFunction.Bounce);
                transformNode.setScale(scale);
                AnimationTransaction.commit();
            }
        }, 250);
    }

    private void addOriginNode(Node root, Vector position, Vector scale, Number rotation) {
        originNode = new Node();
        Sphere sphereGeo = new Sphere(0.005f);
        sphereGeo.setMaterials(Collections.singletonList(new Material.MaterialBuilder()
                .diffuseColor(Color.parseColor("#008CFF"))
                .lightingModel(Material.LightingModel.CONSTANT)
                .shadowMode(Material.ShadowMode.DISABLED)
                .build()));
        originNode.setGeometry(sphereGeo);
        originNode.setPosition(position);
        originNode.setScale(scale);
        originNode.setRotation(new Vector(0f, 0f, rotation.floatValue()));
        // Overwrites the scale set above with zero, so the transaction below animates the sphere
        // from zero up to scale in 100 ms.
        originNode.setScale(new Vector());
        root.addChildNode(originNode);
        AnimationTransaction.begin();
        AnimationTransaction.setAnimationDuration(100);
        AnimationTransaction.setTimingFunction(AnimationTimingFunction.Bounce);
        originNode.setScale(scale);
        AnimationTransaction.commit();
    }

    private void displayOriginToTextLine(Node root, Vector position, Vector scale, Number rotation, Vector postionToOffset) {
        lineNode = new Node();
        // Runs from the node's local origin to the offset, so once the node is placed at position,
        // the line ends where the label goes.
        Polyline polyline = new Polyline(new ArrayList<Vector>() {{
            add(new Vector(0f,0f,0f));
            add(postionToOffset);
        }},0.0025f);

        polyline.setMaterials(Collections.singletonList(new Material.MaterialBuilder()
                .diffuseColor(Color.parseColor("#008CFF"))
                .lightingModel(Material.LightingModel.CONSTANT)
                .shadowMode(Material.ShadowMode.DISABLED)
                .build()));

        lineNode.setGeometry(polyline);
        lineNode.setPosition(position);
        // Starts at zero scale so the committed setScale grows the line in over 350 ms.
        lineNode.setScale(new Vector());
        lineNode.setRotation(new Vector(0f, 0f, rotation.floatValue()));
        root.addChildNode(lineNode);
        AnimationTransaction.begin();
        AnimationTransaction.setAnimationDuration(350);
        AnimationTransaction.setTimingFunction(AnimationTimingFunction.Bounce);
        lineNode.setScale(scale);
        AnimationTransaction.commit();
    }

    public void destroy(){
        // Cancels the delayed display first, so it cannot run on the nodes disposed below. All
        // nodes are detached before any of them is disposed.
        handler.removeCallbacks(pendingDisplay);
        originNode.removeFromParentNode();
        lineNode.removeFromParentNode();
        textNode.removeFromParentNode();
        boxNode.removeFromParentNode();
        rotationNode.removeFromParentNode();
        transformNode.removeFromParentNode();

        originNode.dispose();
        lineNode.dispose();
        textNode.dispose();
        boxNode.dispose();
        rotationNode.dispose();
        transformNode.dispose();
    }

    public float getRotationRadians() {
        // The z Euler angle of rotationNode, the same axis updateTransformation sets from
        // rotationAmount.
        return this.rotationNode.getRotationEulerRealtime().z;
    }

    public Matrix getTransform() {
        return transformNode.getWorldTransformRealTime();
    }

    /**
     * The getTransform matrix as a float array, for callers that store or send plain numbers.
     */
    public float[] getTransformFloat(){ return ViroUtils.toFloatArray(getTransform()); }

    public void updateTransformation(Vector position, Vector scale, float rotationAmount) {
        transformNode.setPosition(position);
        transformNode.setScale(scale);
        // Rotation is applied about z on rotationNode only, while transformNode keeps the position
        // and scale.
        rotationNode.setRotation(new Vector(0f, 0f, rotationAmount));
    }
}
