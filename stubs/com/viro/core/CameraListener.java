// Stand-in for ViroCore's CameraListener, told each frame where the camera is. ViroCore is a
// renderer and is not served.
package com.viro.core;

public interface CameraListener {
    void onTransformUpdate(Vector position, Vector rotation, Vector forward);
}
