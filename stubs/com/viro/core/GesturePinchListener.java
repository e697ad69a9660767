// Stand-in for ViroCore's GesturePinchListener, told of pinches over a node. ViroCore is a renderer
// and is not served.
package com.viro.core;

public interface GesturePinchListener {
    void onPinch(int source, Node node, float scaleFactor, PinchState pinchState);
}
