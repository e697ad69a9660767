// Stand-in for ViroCore's RotateState. ViroCore is a renderer and is not served.
package com.viro.core;

public enum RotateState {
    ROTATE_START, ROTATE_MOVE, ROTATE_END
}
