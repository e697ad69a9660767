// Stand-in for ViroCore's GestureRotateListener, told of two-finger rotations over a node. ViroCore
// is a renderer and is not served.
package com.viro.core;

public interface GestureRotateListener {
    void onRotate(int source, Node node, float rotationRadians, RotateState rotateState);
}
