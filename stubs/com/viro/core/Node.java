// Stand-in for ViroCore's Node, a node of the scene graph: it keeps its children, parent, tag,
// transform, opacity, visibility, geometry, camera, lights and listeners, and computes its world
// transform from its ancestors'. Transform behaviours such as billboarding only affect drawing,
// which this stand-in does not do. ViroCore is a renderer and is not served.
package com.viro.core;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class Node {
    public enum TransformBehavior { BILLBOARD, BILLBOARD_X, BILLBOARD_Y }

    public enum DragType { FIXED_DISTANCE, FIXED_DISTANCE_ORIGIN, FIXED_TO_WORLD, FIXED_TO_PLANE }

    private final List<Node> children = new ArrayList<>();
    private final List<Light> lights = new ArrayList<>();
    private Node parent;
    private String tag;
    private Vector position = new Vector();
    private Vector scale = new Vector(1f, 1f, 1f);
    private Quaternion rotation = new Quaternion(0f, 0f, 0f, 1f);
    private float opacity = 1;
    private boolean visible = true;
    private Geometry geometry;
    private Camera camera;
    private boolean ignoreEventHandling;
    private EnumSet<TransformBehavior> transformBehaviors = EnumSet.noneOf(TransformBehavior.class);
    private DragType dragType = DragType.FIXED_DISTANCE;
    private ClickListener clickListener;
    private DragListener dragListener;
    private GestureRotateListener gestureRotateListener;
    private GesturePinchListener gesturePinchListener;
    private boolean disposed;

    public void addChildNode(Node child) {
        child.removeFromParentNode();
        child.parent = this;
        children.add(child);
    }

    public void removeFromParentNode() {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
    }

    public void removeAllChildNodes() {
        for (Node child : new ArrayList<>(children)) {
            child.removeFromParentNode();
        }
    }

    public List<Node> getChildNodes() {
        return new ArrayList<>(children);
    }

    public Node getParentNode() {
        return parent;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setPosition(Vector position) {
        this.position = position;
    }

    public Vector getPositionRealtime() {
        return position;
    }

    public void setScale(Vector scale) {
        this.scale = scale;
    }

    public Vector getScaleRealtime() {
        return scale;
    }

    /** Euler angles in radians. */
    public void setRotation(Vector euler) {
        this.rotation = new Quaternion(euler.x, euler.y, euler.z);
    }

    public void setRotation(Quaternion rotation) {
        this.rotation = rotation;
    }

    public Vector getRotationEulerRealtime() {
        return rotation.toEuler();
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    Camera getCamera() {
        return camera;
    }

    public void addLight(Light light) {
        lights.add(light);
    }

    public void setIgnoreEventHandling(boolean ignoreEventHandling) {
        this.ignoreEventHandling = ignoreEventHandling;
    }

    public void setTransformBehaviors(EnumSet<TransformBehavior> behaviors) {
        this.transformBehaviors = EnumSet.copyOf(behaviors);
    }

    public void setDragType(DragType dragType) {
        this.dragType = dragType;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    /**
     * The drag, rotate and pinch listeners are only stored, and this stub never calls them, while
     * ViroCore calls them as gestures act on the node.
     */
    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public void setGestureRotateListener(GestureRotateListener listener) {
        gestureRotateListener = listener;
    }

    public void setGesturePinchListener(GesturePinchListener listener) {
        gesturePinchListener = listener;
    }

    /** The nearest node, this one or an ancestor, that listens for clicks; null if none does. */
    Node findClickTarget() {
        for (Node node = this; node != null; node = node.parent) {
            if (node.clickListener != null) {
                return node;
            }
        }
        return null;
    }

    ClickListener getClickListener() {
        return clickListener;
    }

    boolean ignoresEvents() {
        return ignoreEventHandling;
    }

    public Matrix getWorldTransformRealTime() {
        Matrix local = Matrix.of(position, rotation, scale);
        return parent == null ? local : parent.getWorldTransformRealTime().multiply(local);
    }

    /** The node's geometry as it stands in the world; an empty box at its origin without one. */
    public BoundingBox getBoundingBox() {
        BoundingBox local = geometry == null ? Geometry.centred(0, 0, 0) : geometry.getBoundingBox();
        return local.transform(getWorldTransformRealTime());
    }

    /**
     * This only sets a flag that nothing reads, while ViroCore's dispose frees the node's native
     * renderer resources.
     */
    public void dispose() {
        disposed = true;
    }
}
