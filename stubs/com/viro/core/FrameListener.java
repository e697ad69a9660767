// Stand-in for ViroCore's FrameListener, called on the rendering thread before each frame is drawn.
// ViroCore is a renderer and is not served.
package com.viro.core;

public interface FrameListener {
    void onDrawFrame();
}
