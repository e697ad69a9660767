/*
 * Keeps the most recent AR feature points as vectors and, when rendering is on, draws each one as
 * a small blue sphere under a single parent node in the scene. Points arrive through
 * addFeaturePoint as coordinates and are stored in a FeaturePointLinkedList capped at MAX_POINTS.
 * They are drawn right away only if the instance was built with rendering enabled. The parent node
 * is created lazily on the first draw, and the sphere count under it is held to the same cap by
 * dropping a child once the cap is reached. Toggling visibility either redraws every stored point
 * or removes all drawn spheres.
 */
package com.github.lanvario.job.viro;

import android.content.Context;
import android.graphics.Color;

import com.github.lanvario.job.model.Coordinate;
import com.viro.core.Material;
import com.viro.core.Node;
import com.viro.core.Object3D;
import com.viro.core.Scene;
import com.viro.core.Sphere;
import com.viro.core.Vector;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FeaturePointCloud {

    /**
     * Fixed at construction; the two-argument constructor leaves it false, so points are stored
     * but not drawn as they arrive.
     */
    private final boolean renderPoints;

    private final Scene scene;
    private FeaturePointLinkedList points;
    private static final int MAX_POINTS = 500;

    private float fpRadius = 0.01f;
    private Vector sphereScale = new Vector(0.5f, 0.5f, 0.5f);

    /**
     * Null until the first sphere is drawn; renderFeaturePoint creates it on demand, and
     * removeAllFeaturePoints checks for null.
     */
    private Node featurePointParent;

    public FeaturePointCloud(final Context context, final Scene scene, final boolean renderPoints) {
        this.scene = scene;
        this.renderPoints = renderPoints;
        points = new FeaturePointLinkedList(MAX_POINTS);
    }

    public FeaturePointCloud(final Context context, final Scene scene) {
        this(context, scene, false);
    }

    /**
     * Walks the stored points oldest first, in the order the linked list keeps them.
     */
    public Iterator<Vector> pointIterator() {
        return points.iterator();
    }

    public void addFeaturePoint(final Coordinate coordinate) {
        final Vector featurePoint = new Vector(
            coordinate.getX().floatValue(),
            coordinate.getY().floatValue(),
            coordinate.getZ().floatValue()
        );
        points.addFeaturePoint(featurePoint);
        if (renderPoints) {
            renderFeaturePoint(featurePoint);
        }
    }

    private void renderFeaturePoint(final Vector featurePoint) {

        if (featurePointParent == null) {
            initFeaturePointRendering();
        }

        // Each point gets its own sphere and material; with radius 0.01 and scale 0.5, the drawn
        // sphere has an effective radius of 0.005 scene units.
        Sphere sphereGeometry = new Sphere(fpRadius);

        Material material = new Material();
        material.setDiffuseColor(Color.parseColor("#008CFF"));
        List<Material> sphereMaterials = Collections.singletonList(material);
        sphereGeometry.setMaterials(sphereMaterials);

        Object3D sphereNode = new Object3D();
        sphereNode.setGeometry(sphereGeometry);
        sphereNode.setPosition(featurePoint);
        sphereNode.setScale(sphereScale);

        // remove an old node if we're hitting the max number of points
        if (featurePointParent.getChildNodes().size() >= MAX_POINTS) {
            Node oldestNode = featurePointParent.getChildNodes().get(0);
            oldestNode.removeFromParentNode();
        }

        featurePointParent.addChildNode(sphereNode);
    }

    private void initFeaturePointRendering() {
        featurePointParent = new Node();
        scene.getRootNode().addChildNode(featurePointParent);
    }

    public void toggleFeaturePointVisibility(final boolean showFps) {
        if (showFps) {
            presentAllFeaturePoints();
        }
        else {
            removeAllFeaturePoints();
        }
    }

    /**
     * Draws every stored point again, oldest first, each through the same capped path used for new
     * points.
     */
    private void presentAllFeaturePoints() {
        Iterator<Vector> iterator = pointIterator();
        while(iterator.hasNext()) {
            renderFeaturePoint(iterator.next());
        }
    }

    private void removeAllFeaturePoints() {
        // Nothing has been shown before the first point is rendered.
        if (featurePointParent != null) {
            featurePointParent.removeAllChildNodes();
        }
    }
}
